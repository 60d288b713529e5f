/*
 * Renders the login form and checks the typed credentials against the instance's users when the
 * button is clicked. A Kweb click handler runs over the page's websocket, so it does not set the
 * cookie itself. Instead it makes a code in PendingLogins and sends the browser to the HTTP route
 * that redeems it.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.PendingLogins
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.checkPassword
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.host
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.ui.formInput
import kotlinx.serialization.json.JsonPrimitive
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.h2
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import org.litote.kmongo.regex

/**
 * E-mail and password; on a match a one-use pending login is made and the browser loads /login/callback, whose
 * HTTP answer sets the session cookie.
 */
fun ElementCreator<*>.loginPage() {
    // Starts empty; render(error) shows a message box only while it holds text.
    val error = KVar<String?>(null)
    div(fomantic.ui.text.container.segment).new {
        h2(fomantic.ui.header).text(i18n("ui.login.title", "Anmelden"))
        div(fomantic.ui.form).new {
            val email = KVar("")
            val password = KVar("")
            div(fomantic.field).new { formInput(i18n("ui.login.email", "E-Mail"), "", false, email, InputType.email) }
            div(fomantic.field).new { formInput(i18n("ui.login.password", "Passwort"), "", false, password, InputType.password) }
            render(error) { msg -> if (msg != null) div(fomantic.ui.visible.error.message).text(msg) }
            button(fomantic.ui.primary.button).text(i18n("ui.login.submit", "Anmelden")).on.click {
                // The typed e-mail is trimmed, escaped to match literally, anchored at both ends
                // and compared ignoring case.
                val user = db().users.findOne(User::emailAdress.regex("^${Regex.escape(email.value.trim())}$", "i"))
                // An unknown e-mail and a wrong password show the same message; checkPassword is
                // false when the user has no hash.
                if (user == null || !checkPassword(password.value, user.passwordHash)) {
                    error.value = i18n("ui.login.failed", "E-Mail oder Passwort ist falsch.")
                } else {
                    // The code is bound to host, user id and user agent and expires after one
                    // minute.
                    val code = PendingLogins.create(host(browser), user._id, browser.httpRequestInfo.userAgent ?: "")
                    // The URL is passed as a JSON argument, so the code is inserted as a quoted
                    // string.
                    browser.callJsFunction("window.location.href = {};", JsonPrimitive("/login/callback?code=$code"))
                }
            }
        }
    }
}
