/*
 * The users page shows one segment per stored user with an edit form, plus a segment for adding a
 * new user. All of it is redrawn whenever users changes. Each form edits its own KVar copy of a
 * user through userFields and userPasswordAndSave. UserSaveHandler then stores that copy only if
 * the form's checks pass, and reloads users from the database. That reload redraws the page and
 * discards every form's unsaved input.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.hashPassword
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.buttonWithLoader
import de.qualelin.docsrv.ui.checkBoxInput
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.forms.UserAddEmailValidator
import de.qualelin.docsrv.ui.forms.UserEditEmailValidator
import de.qualelin.docsrv.ui.forms.UserEditKeyDropdown
import de.qualelin.docsrv.ui.with
import kweb.Element
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.h3
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import java.time.ZonedDateTime
import java.util.UUID

/**
 * The users, each with a form to edit them, and a form to add one; the page is drawn again whenever [users] changes.
 */
fun usersSettingsPage(users: KVar<List<User>>, page: ElementCreator<*>) {
    page.render(users) { list ->
        list.forEach { stored ->
            div(fomantic.ui.segment).new {
                // Null names are dropped and the admin label is added only when isAdmin is true.
                // For example, firstName "A", lastName null, email "a@x" and admin give "A <a@x>
                // Administrator".
                h3(fomantic.ui.header).text(listOfNotNull(stored.firstName, stored.lastName, "<${stored.emailAdress}>",
                    i18n("ui.settings.users.admin", "Administrator").takeIf { stored.isAdmin == true }).joinToString(" "))
                formControl { form ->
                    val user = KVar(stored)
                    userFields(form, user, UserEditEmailValidator(this, stored))
                    // Only existing users get the default key dropdown; the add form has none.
                    div(fomantic.field).new { UserEditKeyDropdown(user)(this) }
                    userPasswordAndSave(form, user, false, users, i18n("ui.settings.users.save", "Speichern"))
                }
            }
        }
        div(fomantic.ui.segment).new {
            h3(fomantic.ui.header).text(i18n("ui.settings.users.addTitle", "Benutzer hinzufügen"))
            formControl { form ->
                val user = KVar(User())
                userFields(form, user, UserAddEmailValidator(this))
                userPasswordAndSave(form, user, true, users, i18n("ui.settings.users.add", "Hinzufügen"))
            }
        }
    }
}

private fun ElementCreator<Element>.userFields(form: FormControl, user: KVar<User>, emailValidator: (String?) -> String?) {
    div(fomantic.field).new { formInput(i18n("ui.settings.users.firstName", "Vorname"), "", false, user.propertyOrDefault(User::firstName, "")) }
    div(fomantic.field).new { formInput(i18n("ui.settings.users.lastName", "Nachname"), "", false, user.propertyOrDefault(User::lastName, "")) }
    div(fomantic.field).new {
        formInput(i18n("ui.settings.users.email", "E-Mail"), "", true, user.propertyOrDefault(User::emailAdress, ""), InputType.email)
    }
    // The validator reads the email at validation time, so it checks what is currently typed.
    form.withValidation { emailValidator(user.value.emailAdress) }
}

private fun ElementCreator<Element>.userPasswordAndSave(form: FormControl, user: KVar<User>, isNew: Boolean, users: KVar<List<User>>, label: String) {
    // For a new user the password is required. For an existing user a blank field keeps the stored
    // hash; see UserSaveHandler.
    val password = KVar("")
    div(fomantic.field).new {
        formInput(
            i18n("ui.settings.users.password", "Passwort"),
            if (isNew) "" else i18n("ui.settings.users.passwordUnchanged", "Leer lassen, um es nicht zu ändern"),
            isNew, password, InputType.password
        ).with(form)
    }
    div(fomantic.field).new { checkBoxInput(i18n("ui.settings.users.isAdmin", "Administrator"), user.propertyOrDefault(User::isAdmin, false)) }
    displayErrorMessages(form)
    buttonWithLoader(label, UserSaveHandler(form, this, user, password, users))
}

/**
 * Stores the form's user when every check passes (a new one with a fresh id, a new password as its hash) and
 * reloads the user list; otherwise the form shows what failed and nothing is stored.
 */
internal class UserSaveHandler(
    private val form: FormControl,
    private val creator: ElementCreator<*>,
    private val user: KVar<User>,
    private val password: KVar<String>,
    private val users: KVar<List<User>>,
) : () -> Unit {
    override fun invoke() {
        // If any check fails, nothing is stored and users is not reloaded.
        if (!form.isValid()) return
        val u = user.value
        // A new user gets a random UUID and the current time as created. A non-empty password is
        // stored as its hash; an empty one keeps the previous hash.
        creator.db().users.save(u.copy(
            _id = u._id ?: UUID.randomUUID().toString(),
            created = u.created ?: ZonedDateTime.now(),
            passwordHash = password.value.takeIf { it.isNotEmpty() }?.let(::hashPassword) ?: u.passwordHash,
        ))
        form.submit()
        // Reloading from the database triggers the page's render, so the list shows what was
        // stored.
        users.value = creator.db().users.find().toList()
    }
}
