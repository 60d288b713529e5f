package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowAction

import kweb.state.KVar

/**
 * Maps the selected role name back to a workflow action.
 */
internal class RoleSelectionListener(
    private val role: KVar<WorkflowAction?>,
    private val availableActions: List<WorkflowAction>,
) : (String?) -> Unit {
    override fun invoke(roleName: String?) {
        // An unmatched name sets role to null; if several actions share a role name, the first one
        // wins.
        role.value = availableActions.find { it.role == roleName }
    }
}
