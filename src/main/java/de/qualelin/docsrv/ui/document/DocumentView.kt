package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.ui.forms.documentFormsScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kweb.ElementCreator
import kweb.a
import kweb.div
import kweb.h4
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.table
import kweb.tbody
import kweb.td
import kweb.th
import kweb.thead
import kweb.tr

private val signedAtFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())

/** True when every stored signature verifies with its key (a signature whose key is gone fails). */
internal fun Document.signaturesVerify(keyOf: (String) -> de.qualelin.lib.model.PrivatePublicKeyPair?): Boolean =
    signatures.orEmpty().all { it.verify(it.keyId?.let(keyOf)) }

/** The document page (/documents/{id}), open to visitors without login: the info column and the signatures. */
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
    h4(fomantic.ui.horizontal.divider.header).text(i18n("ui.document.documentView.signaturesLabel", "Signaturen"))
    val signatures = document.signatures.orEmpty()
    if (signatures.isEmpty()) {
        div().text(i18n("ui.document.documentView.noSignatures", "Noch keine Signaturen."))
        return
    }
    val language = getSessionLanguage(browser)
    table(fomantic.ui.celled.table).new {
        thead().new {
            tr().new {
                listOf("Rolle", "Signiert von", "Zeitpunkt", "Angaben").forEach { th().text(it) }
            }
        }
        tbody().new {
            signatures.forEach { signature ->
                val action = document.workflow?.actions?.firstOrNull { it.role == signature.role }
                tr().new {
                    td().text(action?.roleTranslations.getForLocale(language, signature.role) ?: "")
                    td().text(signature.signedBy ?: "")
                    td().text(signature.timestamp?.let { signedAtFormat.format(Instant.ofEpochMilli(it)) } ?: "")
                    td().new {
                        signature.inputs.orEmpty().filter { !it.value.isNullOrBlank() || it.fileId != null }.forEach { result ->
                            div().new {
                                div().text("${result.name}: ${result.value.orEmpty()}")
                                result.fileId?.let { fileId -> a(href = "/files/$fileId", preventDefault = false).text(i18n("ui.document.documentView.inputFile", "Datei")) }
                            }
                        }
                    }
                }
            }
        }
    }
}
