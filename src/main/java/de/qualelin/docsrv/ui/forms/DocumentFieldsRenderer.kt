/*
 * Builds one grid column per PDF form field, each holding an input bound to a KVar stored in
 * inputData under the field's fully qualified name. Existing entries are reused, so callers can
 * read typed values back by field name.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.textAreaInput
import de.qualelin.docsrv.ui.with
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField

/**
 * Renders each PDF form field as a labelled input bound by [inputData], pre-filled with [initialValues].
 */
internal class DocumentFieldsRenderer(
    private val fields: List<PDField>,
    private val inputData: MutableMap<String, KVar<String>>,
    private val initialValues: Map<String, String>,
    private val form: FormControl,
) : (ElementCreator<out DivElement>) -> Unit {

    override fun invoke(creator: ElementCreator<out DivElement>) {
        for (field in fields) {
            val technicalLabel = field.fullyQualifiedName
            // The last dotted segment becomes the label, with underscores and hyphens turned into
            // spaces and the first letter capitalised. For example, "applicant.first_name" gives
            // "First name", and a blank segment falls back to the full name.
            val displayLabel = technicalLabel
                .substringAfterLast('.')
                .replace('_', ' ')
                .replace('-', ' ')
                .trim()
                .ifBlank { technicalLabel }
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
            // An existing KVar wins, so re-rendering keeps typed text. Otherwise the value comes
            // from initialValues, then the PDF value, then empty.
            val boundKv = inputData.getOrPut(technicalLabel) {
                KVar(initialValues[technicalLabel] ?: field.valueAsString ?: "")
            }
            creator.div(fomantic.ui.column).new {
                // The raw name appears only when the label differs from it.
                if (displayLabel != technicalLabel) {
                    div(fomantic.ui.tiny.grey.text).text(technicalLabel)
                }
                // Only multiline text fields get a five-row textarea.
                val fieldInput = if (field is PDTextField && field.isMultiline)
                    textAreaInput(displayLabel, "", false, boundKv, 5).with(form)
                else
                    formInput(displayLabel, "", false, boundKv, InputType.text).with(form)

                fieldInput.inputElement.setAttributeRaw("data-pdf-form-name", technicalLabel)
                if (field.isReadOnly) {
                    fieldInput.inputElement.setAttributeRaw("readonly", "readonly")
                }
            }
        }
    }
}
