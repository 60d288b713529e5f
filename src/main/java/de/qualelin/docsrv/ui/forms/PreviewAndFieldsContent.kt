/*
 * Splits the area into a preview div and a field-list div. It fills the preview with the PDF page
 * and editor script and the list with input fields. It returns the list div.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.PdfFormDocument
import de.qualelin.docsrv.model.FileData
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.state.KVar

internal class PreviewAndFieldsContent(
    private val documentImg: String?,
    private val pdfForm: PdfFormDocument?,
    private val editorRootId: String,
    private val doctagImg: String,
    private val file: FileData,
    private val fieldResult: KVar<Map<String, KVar<String>>>
) : (ElementCreator<DivElement>) -> Element {
    override fun invoke(previewAndInputDiv: ElementCreator<DivElement>): Element {
        val previewDiv = previewAndInputDiv.div()
        val fieldsDiv = previewAndInputDiv.div().also { it.addClasses("pdf-form-fields") }
        // The preview receives fieldsDiv as its list root, whose id the editor script looks up.
        previewDiv.new(receiver = PdfPageContent(documentImg, pdfForm, editorRootId, fieldsDiv, previewDiv, doctagImg))
        fieldsDiv.new(receiver = PdfFormFieldsRenderer(file, pdfForm, fieldResult))
        // The flag is set only after the fields are rendered. The editor script polls for this
        // flag before it starts.
        fieldsDiv.setAttributeRaw("data-pdf-form-ready", "true")
        return fieldsDiv
    }
}
