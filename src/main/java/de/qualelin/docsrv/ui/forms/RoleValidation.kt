/*
 * Validation callback that blocks signing until a role is chosen.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.WorkflowAction

import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Validates that a signing role is selected.
 */
internal class RoleValidation(
    private val role: KVar<WorkflowAction?>,
    private val creator: ElementCreator<Element>,
) : () -> String? {
    override fun invoke(): String? {
        // A null role returns the localized message. Any WorkflowAction returns null, which
        // signals that the field is valid.
        return if (role.value == null) {
            creator.i18n("ui.modals.signDocumentModal.selectRoleMessage", "Bitte wählen Sie eine Rolle aus")
        } else {
            null
        }
    }
}
