/*
 * Renders a workflow input as a labelled checkbox whose ticked state lives in the caller's
 * KVar<Boolean>, so other code can read or set it.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.ui.checkBoxInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

internal class SignCheckBoxRenderer(private val input: WorkflowInput, private val checkedState: KVar<Boolean>) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(newElement: ElementCreator<DivElement>) {
        // The label shows the input's name for the session language; when getForLocale gives no
        // text, an empty string is shown instead of null.
        newElement.label().text(input.nameTranslations.getForLocale(
            newElement.browser.getSessionLanguage(),
            input.name) ?: "")

        // The description is the checkbox text; without one the name is used
        newElement.checkBoxInput(
            input.descriptionTranslations.getForLocale(
                newElement.browser.getSessionLanguage(),
                input.description
            )
                ?: input.nameTranslations.getForLocale(
                    newElement.browser.getSessionLanguage(),
                    input.name
                )
                ?: "",
            checkedState
        )
    }
}
