/*
 * Checks an e-mail entered when adding a user and returns a localized error message, or null if
 * the address is acceptable.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import kweb.ElementCreator
import org.litote.kmongo.regex

internal class UserAddEmailValidator(
    private val creator: ElementCreator<*>,
) : (String?) -> String? {
    override fun invoke(email: String?): String? {
        // A null address, or one that mailRegex rejects, fails before any database query.
        if (email == null || mailRegex.matches(email).not())
            return creator.i18n("ui.forms.userForms.userAddForm.emailInvalidErrorMessage", "Bitte geben Sie eine gültige E-Mail-Adresse an")
        // Case-insensitive exact match on the literal address
        else if (creator.db().users.findOne(User::emailAdress.regex("^${Regex.escape(email)}\$", "i")) != null)
            return creator.i18n("ui.forms.userForms.userAddForm.emailAddressTakenErrorMessage","Die E-Mail-Adresse ist bereits vergeben")
        else return null
    }
}
