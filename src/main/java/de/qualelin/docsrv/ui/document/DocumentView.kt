package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.ui.forms.documentFormsScope
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlinx.coroutines.launch
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/** True when every stored signature verifies with its key (a signature whose key is gone fails). */
internal fun Document.signaturesVerify(keyOf: (String) -> PrivatePublicKeyPair?): Boolean =
    signatures.orEmpty().all { it.verify(it.keyId?.let(keyOf)) }

/** The document page (/documents/{id}), open to visitors without login: the info columns. */
fun ElementCreator<*>.handleDocumentView(id: String) {
    val db = db()
    val document = db.documents.findOneById(id)
    if (document == null) {
        div(fomantic.ui.negative.message).text(i18n("ui.document.documentView.notFound", "Das Dokument wurde nicht gefunden."))
        return
    }
    val isSignatureValid = KVar<Boolean?>(null)
    documentFormsScope.launch { isSignatureValid.value = document.signaturesVerify { db.keys.findOneById(it) } }
    val actionState = KVar(0)
    render(actionState) { state ->
        div(fomantic.ui.stackable.two.column.grid).new {
            DocumentInfoColumns(document, isSignatureValid, { actionState.value = it }, state)
        }
    }
}
