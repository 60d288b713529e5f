/*
 * Drives the steps of the add-document form. A PDF arrives either by upload, where uploadHandler
 * checks that a file is chosen and that its name ends in .pdf, or by picking a stored template;
 * both paths hand the data to prepareDocumentFromPdf, which fills the shared FileData and Document
 * and sets the step. After the QR placement, drawDoctagHandler stores the doctag as the document's
 * url and moves to SAVE. There customNameField and documentTagsField let the user edit the name
 * and drop tags before documentSaveAction hands file and document to onSaveClick. All steps report
 * problems through one errorMsg KVar, which documentAddErrorRenderer shows.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.ui.FileFormInput
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.buttonWithLoader
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.fileInput
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.qrcode
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.i
import kweb.label
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar
import kweb.state.render

/** The steps of adding a document. */
enum class DocumentAddState { UPLOAD, INSERT_DOCTAG, SAVE }

/**
 * Message suppliers passed together with the exception to the logger calls in drawDoctagElement
 * and prepareDocumentFromPdf.
 */
internal val drawDoctagDocumentImageWarning = { "Could not render the first page for the doctag placement" }
internal val prepareDocumentFromPdfIdError = { "Could not read a doctag from the PDF" }
internal val extractedTextError = { "Could not extract the text of the PDF" }

/** Shows the add form's error, if there is one. */
fun documentAddErrorRenderer(): ElementCreator<Element>.(String?) -> Unit = { error ->
    if (!error.isNullOrBlank()) div(fomantic.ui.negative.message).text(error)
}

/** Reads the chosen file: a PDF goes on to [prepareDocumentFromPdf], any other file is refused. */
fun uploadHandler(
    formField: FileFormInput,
    errorMsg: KVar<String?>,
    fileObj: FileData,
    customDocumentName: KVar<String>,
    document: KVar<Document>,
    documentAddForm: ElementCreator<*>,
    state: KVar<DocumentAddState>
): (onComplete: () -> Unit) -> Unit = { onComplete ->
    if (formField.inputVar.value.isBlank()) {
        // A blank input value means no file was chosen; onComplete still runs so the loader button
        // stops spinning.
        errorMsg.value = documentAddForm.i18n("ui.forms.documentForms.documentAddForm.noFileSelected", "Bitte wählen Sie eine Datei aus.")
        onComplete()
    } else {
        // The finally block calls onComplete even when prepareDocumentFromPdf throws, so the
        // button never stays in its loading state.
        formField.retrieveFile { upload ->
            try {
                // Only the file name is checked, ignoring case: "scan.PDF" passes and
                // "scan.pdf.txt" is refused; the content itself is not inspected here.
                if (!upload.fileName.endsWith(".pdf", ignoreCase = true)) {
                    errorMsg.value = documentAddForm.i18n("ui.forms.documentForms.documentAddForm.onlyPdfFilesAllowed", "Nur PDF-Dateien sind erlaubt.")
                } else {
                    // Clearing the message first means a successful retry removes the error from
                    // an earlier attempt.
                    errorMsg.value = null
                    // The uploaded data URL is split into the content type and the data that
                    // prepareDocumentFromPdf stores and hashes.
                    val (contentType, data) = upload.base64Content.fromDataUrl()
                    prepareDocumentFromPdf(fileObj, customDocumentName, document, documentAddForm, errorMsg, state, upload.fileName, contentType, data)
                }
            } finally {
                onComplete()
            }
        }
    }
}

/** Upload of a PDF beside the choice of a stored template; both go on to [prepareDocumentFromPdf]. */
fun ElementCreator<*>.templateSelection(
    errorMsg: KVar<String?>,
    fileObj: FileData,
    customDocumentName: KVar<String>,
    document: KVar<Document>,
    documentAddForm: ElementCreator<*>,
    state: KVar<DocumentAddState>,
    templateDropdownOptions: Map<String?, String>,
    selectedTemplateId: KVar<String?>,
    templates: List<PdfTemplate>
) {
    div(fomantic.column).new {
        div(fomantic.ui.field).new {
            val formField = fileInput(i18n("ui.forms.documentForms.documentAddForm.file", "Datei"), "", false, KVar(""), "application/pdf")
            buttonWithAsyncLoader(
                i18n("ui.forms.documentForms.documentAddForm.upload", "Hochladen"),
                onClick = uploadHandler(formField, errorMsg, fileObj, customDocumentName, document, documentAddForm, state)
            )
        }
    }
    div(fomantic.column).new {
        div(fomantic.ui.field).new {
            label().text(i18n("ui.forms.documentForms.documentAddForm.template", "Vorlage"))
            dropdown(templateDropdownOptions, selectedTemplateId)
            buttonWithLoader(i18n("ui.forms.documentForms.documentAddForm.useTemplate", "Vorlage verwenden")) {
                // If no template has the selected id, for example the null id used when no
                // templates exist, the click does nothing and sets no error.
                val template = templates.firstOrNull { it._id == selectedTemplateId.value } ?: return@buttonWithLoader
                errorMsg.value = null
                // A template skips the name check of the upload path and is always passed on as
                // application/pdf.
                prepareDocumentFromPdf(fileObj, customDocumentName, document, documentAddForm, errorMsg, state, template.fileName, "application/pdf", template.fileData)
            }
        }
    }
}

/** Lets the user choose whether the QR code opens the document page or the PDF. */
fun ElementCreator<*>.qrCodeTargetChooser(qrCodeTarget: KVar<QrCodeTarget>) {
    label().text(i18n("ui.forms.documentForms.drawDoctagForm.qrCodeTarget", "Der QR-Code öffnet"))
    val options: Map<String?, String> = mapOf(
        QrCodeTarget.INTERACTIVE.name to i18n("ui.forms.documentForms.drawDoctagForm.qrCodeTargetInteractive", "die Dokumentseite"),
        QrCodeTarget.DIRECT_PDF.name to i18n("ui.forms.documentForms.drawDoctagForm.qrCodeTargetDirectPdf", "das PDF")
    )
    // The dropdown gets its own KVar seeded from the current target, so later changes to
    // qrCodeTarget made elsewhere do not update it; a null selection is ignored.
    dropdown(options, KVar(qrCodeTarget.value.name)).onSelect { selected ->
        if (selected != null) qrCodeTarget.value = QrCodeTarget.valueOf(selected)
    }
}

/** After the placement: the document gets the doctag as its url, and the form goes to SAVE. */
fun drawDoctagHandler(document: KVar<Document>, state: KVar<DocumentAddState>): (FileData, String, Map<String, String>) -> Unit =
    { _, doctag, _ ->
        document.value.url = doctag
        state.value = DocumentAddState.SAVE
    }

fun ElementCreator<*>.documentSaveMessage(document: KVar<Document>) {
    i(fomantic.qrcode.icon)
    div(fomantic.content).new(DocumentAddFoundDoctagHeader(document))
}

fun ElementCreator<*>.customNameField(customDocumentName: KVar<String>) {
    formInput(i18n("ui.forms.documentForms.documentAddForm.customName", "Dokumentname"), "", false, customDocumentName)
}

/** The tags found for the document; each can be removed before saving. */
fun ElementCreator<*>.documentTagsField(tags: KVar<List<Tag>>) {
    label().text(i18n("ui.forms.documentForms.documentAddForm.tags", "Tags"))
    // The whole tag area is rebuilt on every change to tags, including removals made by the delete
    // icons below.
    render(tags) { current ->
        if (current.isEmpty()) {
            // With no tags the message is shown and the empty container below is still created.
            p().text(i18n("ui.forms.documentForms.documentAddForm.noMatchingTags", "Keine passenden Tags gefunden."))
        }
        div().new {
            current.forEach { tag ->
                div(fomantic.ui.label).new {
                    span().text(tag.name ?: "")
                    // Subtracting removes only the first element equal to this tag, and assigning
                    // the new list triggers the re-render above.
                    i(fomantic.icon).addClasses("delete").on.click { tags.value = tags.value - tag }
                }
            }
        }
    }
}

/** Names the document and its file (always ending in .pdf), sets the tags and hands both to [onSaveClick]. */
fun documentSaveAction(
    document: KVar<Document>,
    creator: ElementCreator<Element>,
    tags: KVar<List<Tag>>,
    fileObj: FileData,
    customDocumentName: KVar<String>,
    onSaveClick: (FileData, Document) -> Unit
): () -> Unit = {
    val name = ensurePdfFileName(customDocumentName.value, fileObj.name)
    fileObj.name = name
    document.value.name = name
    document.value.tags = tags.value
    onSaveClick(fileObj, document.value)
}
