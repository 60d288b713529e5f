package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult

import kweb.DivElement
import kweb.ElementCreator
import kweb.InputElement
import kweb.InputType
import kweb.input
import kweb.label
import kweb.span
import kweb.state.KVar

/**
 * Workflow-Input-Feld-Builder:
 * - label und span mit input.name/description,
 * - inputElement number-type,
 * - bidirektionales Binding über ReversibleInputValue auf 'value'-Feld.
 */
internal class WorkflowInputFieldBuilder(
    private val input: WorkflowInput,
    private val result: KVar<WorkflowInputResult>
) : Function1<ElementCreator<DivElement>, InputElement> {
    override fun invoke(creator: ElementCreator<DivElement>): InputElement {
        // The let chain only fixes creation order: label, then span, then input. Each earlier
        // result is discarded. A null name or description shows as empty text.
        return creator.label().text(input.name ?: "").let {
            creator.span().text(input.description ?: "")
        }.let {
            // Only the number input is returned. With default "", a null value field shows as an
            // empty input.
            creator.input(type = InputType.number)
        }.apply {
            // ReversibleInputValue liest das Feld und schreibt Änderungen über copy() zurück
            value = result.map(
                ReversibleInputValue(
                    WorkflowInputResult::value,
                    "",
                    "prop: ${WorkflowInputResult::value.name}"
                )
            )
        }
    }
}
