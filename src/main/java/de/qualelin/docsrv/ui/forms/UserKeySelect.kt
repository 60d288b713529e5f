package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.User
import kweb.state.KVar
import kotlin.reflect.KProperty1

/** The user's default key, as bound by the key dropdown of the user edit form. */
val userKeyProperty: KProperty1<User, String?> = User::defaultKeyId

/** The address the add and edit forms check for being taken. */
val addEmailProperty: KProperty1<User, String?> = User::emailAdress
val editEmailProperty: KProperty1<User, String?> = User::emailAdress

/**
 * Sets the chosen key as the user's default key; null clears it.
 */
internal class UserKeySelectHandler(private val user: KVar<User>) : (String?) -> Unit {
    override fun invoke(keyId: String?) {
        user.value = user.value.copy(defaultKeyId = keyId)
    }
}
