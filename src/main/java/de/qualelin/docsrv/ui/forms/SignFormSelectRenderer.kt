/*
 * Renders a workflow input as a labelled dropdown of its configured options. The selection lives
 * in its own KVar. SignResultValueListener copies changes from it into the result, and a
 * SignSelectListener handles the dropdown's select event.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.ui.dropdown
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

internal class SignFormSelectRenderer(val input: WorkflowInput, val result: KVar<WorkflowInputResult>) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(newElement: ElementCreator<DivElement>) {
        // The label and the description come from the translations for the session language, or
        // are empty when none is found.
        newElement.label().text(input.nameTranslations.getForLocale(
            newElement.browser.getSessionLanguage(),
            input.name
        ) ?: "")
        newElement.span().text(input.descriptionTranslations.getForLocale(
            newElement.browser.getSessionLanguage(),
            input.description
        ) ?: "")
        // A separate state seeded with the current value backs the dropdown;
        // SignResultValueListener copies its changes back into result.
        val inputSelection = KVar(result.value.value)
        inputSelection.addListener(SignResultValueListener(result))

        // Each option maps to itself as key and label. An empty entry comes first, and it is the
        // only entry when options are null. Duplicate options collapse into one entry.
        newElement.dropdown(
            mapOf("" to "") +
                    (input.options?.selectOptions ?: listOf()).associateBy({it}, {it}),
            inputSelection
        ).onSelect(SignSelectListener(inputSelection))
    }

}
