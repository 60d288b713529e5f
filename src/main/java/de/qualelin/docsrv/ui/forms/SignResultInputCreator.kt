/*
 * Renders a text form input for a workflow input under its name label and description, and returns
 * the created input to the caller.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

internal class SignResultInputCreator(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>) :
    (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        creator.label().text(input.name ?: "")
        creator.span().text(input.description ?: "")
        // The value is bound through the result's value property with an empty-string default, so
        // an unset value shows as blank.
        return creator.formInput(
            null,
            "",
            true,
            result.propertyOrDefault(WorkflowInputResult::value, "")
        )
    }

}
