/*
 * Renders a workflow input as a name label followed by a checkbox bound to the caller's checked
 * state.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.ui.checkBoxInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

internal class SignCheckBoxCreator(private val input: WorkflowInput, private val checkedState: KVar<Boolean>) :
    (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.label().text(input.name ?: "")
        // The checkbox text uses the description, then the name, then an empty string.
        creator.checkBoxInput(
            input.description ?: input.name ?: "",
            checkedState
        )
    }
}
