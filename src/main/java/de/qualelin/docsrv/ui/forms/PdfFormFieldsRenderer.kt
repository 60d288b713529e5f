/*
 * Renders the document's input fields, prefilled from the parsed PDF form, and publishes the
 * resulting field-state map through a shared KVar.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.PdfFormDocument
import de.qualelin.docsrv.model.FileData
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

internal class PdfFormFieldsRenderer(
    private val file: FileData,
    private val pdfForm: PdfFormDocument?,
    private val fieldResult: KVar<Map<String, KVar<String>>>
) : (ElementCreator<DivElement>) -> Unit? {
    /**
     * With no pdfForm, the prefill map is empty. If two fields share a name, associate keeps the
     * last value. When rendering returns null, fieldResult is left unchanged and invoke returns
     * null.
     */
    override fun invoke(div: ElementCreator<DivElement>) = div.renderDocumentInputFields(file, pdfForm?.fields?.associate { it.name to it.value } ?: emptyMap())?.let { fieldResult.value = it }
}
