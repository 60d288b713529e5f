/*
 * Writes a checkbox's new state into a workflow input result as the string "true" or "false"; the
 * previous state is ignored.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.state.KVar

internal class SignCheckedListener(private val result: KVar<WorkflowInputResult>) : (Boolean, Boolean) -> Unit {
    override fun invoke(wasChecked: Boolean, checked: Boolean) {
        result.value.value = checked.toString()
    }
}
