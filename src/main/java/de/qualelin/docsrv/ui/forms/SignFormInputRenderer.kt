/*
 * Renders a free-text workflow input as a label, a description line and a text field. It returns
 * the created form input so the caller can keep working with it, for example for validation.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

internal class SignFormInputRenderer(val input: WorkflowInput, val result: KVar<WorkflowInputResult>) : (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(newElement: ElementCreator<DivElement>): BasicFormInput {
        // The label and the description both use the session language, and a missing translation
        // shows as empty text.
        newElement.label().text(input.nameTranslations.getForLocale(
            newElement.browser.getSessionLanguage(),
            input.name) ?: "")
        newElement.span().text(input.descriptionTranslations.getForLocale(
            newElement.browser.getSessionLanguage(),
            input.description) ?: "")

        // The field edits the result's value through propertyOrDefault, with an empty string as
        // the default passed in.
        return newElement.formInput(
            null,
            "",
            true,
            result.propertyOrDefault(WorkflowInputResult::value, "")
        )
    }
}
