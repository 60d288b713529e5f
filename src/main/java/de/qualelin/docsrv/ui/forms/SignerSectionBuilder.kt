/*
 * Wraps the signer fields in a two-column fomantic container. The key passed on each call becomes
 * the dropdown's initial selection, while the shared KVars carry later changes.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.lib.model.PrivatePublicKeyPair

import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * Creates the certificate and role controls for the currently selected key.
 */
internal class SignerSectionBuilder(
    private val roleOptions: Map<String?, String>,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val keyOptions: Map<String?, String>,
    private val role: KVar<WorkflowAction?>,
    private val availableActions: List<WorkflowAction>,
) : (ElementCreator<Element>, PrivatePublicKeyPair?) -> Unit {
    /**
     * Takes the key as a separate argument beside the creator, so one instance can rebuild the
     * section for different keys.
     */
    override fun invoke(
        creator: ElementCreator<Element>,
        selectedKey: PrivatePublicKeyPair?,
    ) {
        // A fresh SignerFieldsBuilder is created on every call, so the dropdowns and their
        // listeners are rebuilt for the selectedKey given.
        creator.div(fomantic.ui.two.fields).new(
            SignerFieldsBuilder(roleOptions, selectedKey, key, keyOptions, role, availableActions),
        )
    }
}
