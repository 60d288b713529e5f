/*
 * Builds the form field for a workflow input that is filled by a QR scan. It shows a name label
 * and a description, then an action input holding a QrScanFormControl that writes into the given
 * value variable. The control's button is returned to the caller.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput
import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.label
import kweb.new
import kweb.span
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

internal class SignFormButtonCreator(
    private val input: WorkflowInput,
    private val valueKvar: KVar<String>,
    private val scanQrTitle: String,
    private val uid: String,
    private val closeLabel: String,
) :
    (ElementCreator<DivElement>) -> ButtonElement {
    override fun invoke(creator: ElementCreator<DivElement>): ButtonElement {
        // A missing name or description renders as empty text.
        creator.label().text(input.name ?: "")
        creator.span().text(input.description ?: "")
        // The returned button is the one QrScanFormControl builds inside the action input.
        return creator.div(fomantic.ui.action.input).new(
            QrScanFormControl(
                valueKvar,
                scanQrTitle,
                uid = uid,
                closeLabel = closeLabel
            )
        )
    }
}
