/*
 * Copies each new string into the shared result's value and ignores the previous one.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.state.KVar

internal class SignResultValueListener(private val result: KVar<WorkflowInputResult>) :
    (String?, String?) -> Unit {
    override fun invoke(prev: String?, new: String?) {
        result.value.value = new
    }
}
