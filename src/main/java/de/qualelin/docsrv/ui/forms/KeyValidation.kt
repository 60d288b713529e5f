/*
 * Validation callback that blocks signing until a certificate is chosen.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.lib.model.PrivatePublicKeyPair

import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Validates that a certificate is selected before signing continues.
 */
internal class KeyValidation(
    private val key: KVar<PrivatePublicKeyPair?>,
    private val creator: ElementCreator<Element>,
) : () -> String? {
    override fun invoke(): String? {
        // Only null fails here. Any loaded key passes, and returning null means there is no error.
        return if (key.value == null) {
            creator.i18n("ui.modals.signDocumentModal.selectKeyMessage", "Bitte wählen Sie ein Zertifikat aus")
        } else {
            null
        }
    }
}
