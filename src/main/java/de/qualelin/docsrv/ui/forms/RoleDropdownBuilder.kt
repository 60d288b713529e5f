/*
 * Renders the role dropdown, which works on role names while the shared state holds whole
 * WorkflowAction objects. Choosing a name maps it back to an action. Any change to role pushes
 * that action's name into the dropdown.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.ui.dropdown

import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

/**
 * Shows the role dropdown and synchronizes it with role state.
 */
internal class RoleDropdownBuilder(
    private val role: KVar<WorkflowAction?>,
    private val roleOptions: Map<String?, String>,
    private val availableActions: List<WorkflowAction>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.label().i18nText("ui.modals.signDocumentModal.selectRole", "Rolle wählen")
        // Seeded from role's current value, unlike the key dropdown, which is seeded from a
        // separate parameter.
        val roleNameKVar = KVar<String?>(role.value?.role)
        role.addListener(RoleChangeListener(roleNameKVar))
        // The selection is resolved against availableActions in memory, without a database lookup.
        // An unknown name sets role to null.
        creator.dropdown(roleOptions, roleNameKVar).onSelect(RoleSelectionListener(role, availableActions))
    }
}
