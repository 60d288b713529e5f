package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.ui.FileUpload
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Handler for uploading/adding new PDF templates.
 */
internal class UploadTemplateHandler(
    private val uploadError: KVar<String?>,
    private val currentUser: String,
    private val divCreator: ElementCreator<DivElement>,
    private val templates: KVar<List<PdfTemplate>>,
    private val settingsCreator: ElementCreator<*>
) : (FileUpload) -> Unit {
    /**
     * Handles a single selected PDF upload.
     *
     * Validates PDF filename, extracts Base64 payload, persists a new [PdfTemplate],
     * and refreshes the current templates list.
     *
     * @param upload Uploaded file payload from the settings panel.
     */
    override fun invoke(upload: FileUpload) {
        // Only the file name is checked, case-insensitively, so "A.PDF" is accepted.
        if (!upload.fileName.endsWith(".pdf", ignoreCase = true)) {
            uploadError.value = settingsCreator.i18n("ui.forms.documentForms.documentAddForm.onlyPdfFilesAllowed", "Nur PDF-Dateien sind erlaubt.")
            return
        }
        // Clears any earlier error before saving, so a successful upload hides the old message.
        uploadError.value = null
        // Only the second part of the pair is kept; it becomes the stored fileData.
        val (_, b64) = upload.base64Content.fromDataUrl()
        val template = PdfTemplate(
            fileName = upload.fileName,
            fileData = b64,
            createdBy = currentUser
        )
        divCreator.db().pdfTemplates.save(template)
        // Reloads the whole collection instead of appending, so the list matches what is stored.
        templates.value = divCreator.db().pdfTemplates.find().toList()
    }
}
