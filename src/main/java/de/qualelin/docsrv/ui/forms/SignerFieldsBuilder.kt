/*
 * Lays out the signer controls as separate fomantic field divs. The certificate dropdown always
 * comes first. The role dropdown is added only when there are role options to offer.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.lib.model.PrivatePublicKeyPair

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * Builds the fields used to choose a certificate and signing role.
 */
internal class SignerFieldsBuilder(
    private val roleOptions: Map<String?, String>,
    private val selectedKey: PrivatePublicKeyPair?,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val keyOptions: Map<String?, String>,
    private val role: KVar<WorkflowAction?>,
    private val availableActions: List<WorkflowAction>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.div(fomantic.field).new(KeyDropdownBuilder(selectedKey, key, keyOptions))
        // With an empty roleOptions map, only the certificate field is rendered, so role is never
        // set from this form.
        if (roleOptions.isNotEmpty()) {
            creator.div(fomantic.field).new(RoleDropdownBuilder(role, roleOptions, availableActions))
        }
    }
}
