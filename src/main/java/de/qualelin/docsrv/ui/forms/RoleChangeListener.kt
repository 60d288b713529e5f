package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowAction

import kweb.state.KVar

/**
 * Keeps the dropdown's role name in sync when the selected role changes.
 */
internal class RoleChangeListener(
    private val roleNameKVar: KVar<String?>,
) : (WorkflowAction?, WorkflowAction?) -> Unit {
    override fun invoke(
        oldRole: WorkflowAction?,
        newRole: WorkflowAction?,
    ) {
        // Only the new role is read; a null role sets the name to null.
        roleNameKVar.value = newRole?.role
    }
}
