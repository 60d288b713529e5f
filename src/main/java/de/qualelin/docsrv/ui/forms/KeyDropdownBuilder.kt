/*
 * Renders the certificate dropdown and keeps it in step with the shared key KVar in both
 * directions. A local id KVar feeds the dropdown. When the user picks an entry, the key is loaded
 * by that id. Any change to key writes the new id back into the dropdown's KVar.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.lib.model.PrivatePublicKeyPair

import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

/**
 * Shows the certificate dropdown and synchronizes it with key state.
 */
internal class KeyDropdownBuilder(
    private val selectedKey: PrivatePublicKeyPair?,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val keyOptions: Map<String?, String>,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        creator.label().i18nText("ui.modals.signDocumentModal.selectKey", "Standortzertifikat")
        // Seeded from the selectedKey parameter, not from key.value, so the first selection shown
        // matches what the caller passed in.
        val keyIdKVar = KVar<String?>(selectedKey?._id)
        key.addListener(KeyChangeListener(keyIdKVar))
        // Picking id "k1" runs a database lookup that sets key, and the listener on key then
        // copies "k1" back into keyIdKVar.
        creator.dropdown(keyOptions, keyIdKVar).onSelect(KeySelectionListener(key, creator))
    }
}
