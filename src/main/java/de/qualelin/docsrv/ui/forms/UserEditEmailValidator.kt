/*
 * Checks an e-mail entered when editing a user and returns a localized error message, or null if
 * the address may be used.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import kweb.ElementCreator
import org.litote.kmongo.regex

internal class UserEditEmailValidator(
    private val creator: ElementCreator<*>,
    private val userObj: User,
) : (String?) -> String? {
    override fun invoke(email: String?): String? {
        // The address needs letters, digits or +_.- before the @ and at least one character after
        // it, so "a@b" passes and "@b" fails.
        if (email == null || "^[A-Za-z0-9+_.-]+@(.+)\$".toRegex().matches(email).not())
            return creator.i18n("ui.forms.userForms.userEditForm.provideEmailerrorMessage","Bitte geben Sie eine gültige E-Mail-Adresse an")
        // Case-insensitive exact match on the literal address
        else if (creator.db().users.findOne(User::emailAdress.regex("^${Regex.escape(email)}\$", "i")) != null && email != userObj.emailAdress)
            // A match is allowed when the input equals userObj's stored address exactly.
            return creator.i18n("ui.forms.userForms.userEditForm.emailAddressAlreadyTakenErrorMessage","Die E-Mail-Adresse ist bereits vergeben")
        else return null
    }
}
