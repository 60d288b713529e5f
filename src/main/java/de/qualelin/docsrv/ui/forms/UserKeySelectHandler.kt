package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.User
import kweb.state.KVar

/**
 * Sets the chosen key as the user's default key; null clears it.
 */
internal class UserKeySelectHandler(private val user: KVar<User>) : (String?) -> Unit {
    override fun invoke(keyId: String?) {
        user.value = user.value.copy(defaultKeyId = keyId)
    }
}
