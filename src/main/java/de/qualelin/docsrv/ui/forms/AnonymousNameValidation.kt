/*
 * Validation callback for the anonymous name field. It returns a localized error message when the
 * form must not continue, and null when it may.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.getAuthenticatedUser

import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Validates the anonymous signer name when no user is logged in.
 */
internal class AnonymousNameValidation(
    private val creator: ElementCreator<Element>,
    private val anonymousSignerName: KVar<String>,
) : () -> String? {
    override fun invoke(): String? {
        // A logged-in user always passes, whatever the name holds. Without a user, a name such as
        // "   " trims to an empty string and fails, while " Anna " passes.
        return if (creator.browser.getAuthenticatedUser() == null && anonymousSignerName.value.trim().isBlank()) {
            creator.i18n("ui.modals.signDocumentModal.anonymousNameRequired", "Bitte geben Sie Ihren Namen ein")
        } else {
            null
        }
    }
}
