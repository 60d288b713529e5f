package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.state.KVar

/**
 * Stores the checkbox state as the text "true" or "false".
 */
internal class SignCheckedListener(private val result: KVar<WorkflowInputResult>) :
    (Boolean, Boolean) -> Unit {
    override fun invoke(prev: Boolean, new: Boolean) {
        result.value.value = new.toString()
    }
}
