/*
 * Renders a dropdown for a workflow input. SignSelectListener puts each selection into a local
 * value variable, and that variable's listener writes it into the shared result.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.ui.dropdown
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

internal class SignSelectCreator(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>) :
    (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.label().text(input.name ?: "")
        creator.span().text(input.description ?: "")
        // Starts from the current result value.
        val valueKvar = KVar(result.value.value)
        valueKvar.addListener(SignResultValueListener(result))
        // Options map each entry to itself after a leading blank. For example, [A, B] gives
        // {"":"", A:A, B:B}. Null options leave only the blank.
        creator.dropdown(
            (mapOf("" to "") + (input.options?.selectOptions ?: listOf()).associateWith { it }),
            valueKvar
        ).onSelect(SignSelectListener(valueKvar))
    }
}
