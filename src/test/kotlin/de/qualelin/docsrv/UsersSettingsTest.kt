/*
 * Runs the user settings handlers and e-mail validators on a real Kweb page and compares what they
 * leave behind. onPage serves the given block at "/t" in its own test application and returns the
 * values the block noted. testApplication returns only after the request has finished, so the list
 * is complete by then. The first test walks one user through a refused add, a successful add, a
 * refused edit and a successful edit. Each step depends on the data of the step before.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.checkPassword
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.forms.UserAddEmailValidator
import de.qualelin.docsrv.ui.forms.UserEditEmailValidator
import de.qualelin.docsrv.ui.forms.UserKeySelectHandler
import de.qualelin.docsrv.ui.settings.UserSaveHandler
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.server.application.call
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kweb.ElementCreator
import kweb.respondKweb
import kweb.state.KVar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UsersSettingsTest {
    init { TestDb.start() }

    /** Runs [block] on a Kweb page asked for with Host [host] and gives back what it noted. */
    private fun onPage(host: String, block: ElementCreator<*>.(MutableList<Any?>) -> Unit): List<Any?> {
        val seen = mutableListOf<Any?>()
        testApplication {
            // A fresh application per call, with the block rendered as the page body of "/t".
            application { docsrv(); routing { get("/t") { call.respondKweb { doc.body { block(seen) } } } } }
            client.get("/t") { header(HttpHeaders.Host, host) }
        }
        return seen
    }

    @Test
    fun `a user is added and edited through the forms' checks`() {
        val seen = onPage("users.test") { seen ->
            val users = KVar(db().users.find().toList())
            // This address differs from the existing admin's address only in letter case.
            val user = KVar(User(firstName = "Berta", lastName = "Beispiel", emailAdress = "ADMIN@example.org"))
            val password = KVar("geheim1")
            val add = FormControl().withValidation { UserAddEmailValidator(this)(user.value.emailAdress) }
            UserSaveHandler(add, this, user, password, users)()
            // Validation runs before saving, so the refused add leaves the one existing user as
            // the only entry in the list.
            seen += "${add.errors.value} ${users.value.size}"
            user.value = user.value.copy(emailAdress = "berta@example.org")
            UserSaveHandler(add, this, user, password, users)()
            val berta = users.value.single { it.emailAdress == "berta@example.org" }
            // The password is stored only as a hash that checkPassword accepts.
            seen += "${add.errors.value} ${users.value.size} ${checkPassword("geheim1", berta.passwordHash)}"

            val edited = KVar(berta.copy(emailAdress = "admin@EXAMPLE.org", isAdmin = true))
            val edit = FormControl().withValidation { UserEditEmailValidator(this, berta)(edited.value.emailAdress) }
            UserSaveHandler(edit, this, edited, KVar(""), users)()
            // The edit to another user's address in different case is refused, and the stored
            // address stays unchanged.
            seen += "${edit.errors.value} ${db().users.find().toList().single { it._id == berta._id }.emailAdress}"
            edited.value = edited.value.copy(emailAdress = "berta.b@example.org")
            // Picking a key sets the user's defaultKeyId.
            UserKeySelectHandler(edited)(db().keys.find().first()!!._id)
            UserSaveHandler(edit, this, edited, KVar(""), users)()
            val saved = users.value.single { it._id == berta._id }
            // Saving with an empty password keeps the old hash, while the new address and the
            // admin flag are saved.
            seen += "${edit.errors.value} ${users.value.size} ${saved.emailAdress} ${saved.isAdmin} ${saved.defaultKeyId != null} ${saved.passwordHash == berta.passwordHash}"
        }
        assertEquals(listOf(
            "[Die E-Mail-Adresse ist bereits vergeben] 1",
            "[] 2 true",
            "[Die E-Mail-Adresse ist bereits vergeben] berta@example.org",
            "[] 2 berta.b@example.org true true true",
        ), seen)
    }

    @Test
    fun `the e-mail checks`() {
        val seen = onPage("validators.test") { seen ->
            val admin = db().users.find().first()!!
            seen.add(UserAddEmailValidator(this)("anna@example"))
            seen.addAll(listOf("anna@example", "anna example", "admin@example.org").map { UserEditEmailValidator(this, admin)(it) })
        }
        val invalid = "Bitte geben Sie eine gültige E-Mail-Adresse an"
        assertEquals(listOf(invalid, null, invalid, null), seen)
    }
}
