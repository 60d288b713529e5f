package de.qualelin.docsrv.ui.forms

import de.qualelin.lib.model.PrivatePublicKeyPair

import kweb.state.KVar

/**
 * Keeps the dropdown's key id in sync when the active key changes.
 */
internal class KeyChangeListener(
    private val keyIdKVar: KVar<String?>,
) : (PrivatePublicKeyPair?, PrivatePublicKeyPair?) -> Unit {
    /**
     * Only the new key is read; the previous value, oldKey, is ignored.
     */
    override fun invoke(
        oldKey: PrivatePublicKeyPair?,
        newKey: PrivatePublicKeyPair?,
    ) {
        // A null new key sets the id to null, which clears the dropdown selection.
        keyIdKVar.value = newKey?._id
    }
}
