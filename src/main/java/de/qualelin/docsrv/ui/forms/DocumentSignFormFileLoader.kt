/*
 * Loads the file record stored under the document's _id into the existing fileObj value, then
 * registers signature-pad capture on documentSignForm. The creator passed to invoke is used only
 * for the database lookup. The pad capture is attached to the stored form creator instead, with
 * the last flag set to true.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.ui.SignatureElement

import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Lädt die Datei des Dokuments in fileObj und registriert anschließend
 * die Erfassung über das Signatur-Pad (registerPadCapture).
 */
internal class DocumentSignFormFileLoader(
    private val doc: Document,
    private val fileObj: KVar<FileData>,
    private val sigPad: SignatureElement,
    private val input: WorkflowInput,
    private val documentSignForm: ElementCreator<*>,
    private val signFile: KVar<FileData>,
    private val role: KVar<WorkflowAction?>,
    private val signFilesByPlacementKey: KVar<Map<String, FileData>>
) : Function1<ElementCreator<DivElement>, Unit> {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // If the document has no _id or no file matches it, fd is null and fileObj keeps its old
        // contents.
        val fd = doc._id?.let { creator.db().files.findOneById(it) }
        fd?.let {
            fileObj.value._id = it._id
            fileObj.value.name = it.name
            fileObj.value.contentType = it.contentType
            fileObj.value.base64Content = it.base64Content
        }
        // This call runs whether or not a file was found.
        documentSignForm.registerPadCapture(
            signFile,
            role,
            signFilesByPlacementKey,
            sigPad,
            input,
            true
        )
    }
}
