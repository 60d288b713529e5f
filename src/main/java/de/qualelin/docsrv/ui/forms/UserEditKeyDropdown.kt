/*
 * Shows a label and a dropdown listing every stored key pair after a first entry for no default.
 * The current choice comes from the user's defaultKeyId, and selections go to
 * UserKeySelectHandler.
 */
package de.qualelin.docsrv.ui.forms

import com.mongodb.client.FindIterable
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.lib.model.PrivatePublicKeyPair
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

/**
 * Lets the user pick (or clear) their default key pair.
 */
internal class UserEditKeyDropdown(private val user: KVar<User>) : (ElementCreator<out DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<out DivElement>) {
        creator.label().i18nText("ui.forms.userForms.userEditForm.defaultKeyLabel", "Standard-Standortzertifikat")
        val allKeys: FindIterable<PrivatePublicKeyPair> = creator.db().keys.find()
        // The null key stands for no default. Key pairs without a verboseName show an empty label.
        val keyOptions = (mapOf(null to creator.i18n("ui.forms.userForms.userEditForm.noDefaultKey", "(Kein Standard)"))) +
                (allKeys.associate { it._id to (it.verboseName ?: "") })
        // Null is the fallback selection, matching the no-default entry.
        creator.dropdown(
            keyOptions,
            user.propertyOrDefault(User::defaultKeyId, null),
        ).onSelect(UserKeySelectHandler(user))
    }
}
