/*
 * The inbound mail settings page copies the stored config into one KVar per field and binds them
 * to the form inputs. save() builds an InboundMailConfig from those values and passes it to
 * saveInboundMailSettings. That function merges it into the stored config without touching the
 * connection's token fields, persists it, and returns the result. The result goes into connection,
 * which drives the status banner. "Verbinden" saves first, then stores a random state for the
 * session and sends the browser to the provider's authorization URL built from the saved OAuth2
 * config.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.allowInsecureHttp
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol
import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.model.OAuth2Config
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.host
import de.qualelin.docsrv.model.sessionId
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.services.TokenEncryptionService
import de.qualelin.docsrv.ui.buttonWithLoader
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.document.dateFormat
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.formControl
import de.qualelin.docsrv.ui.formInput
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.lib.generateRandomString
import java.time.Instant
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.h4
import kweb.label
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/** `/settings/system/mail`: the inbound mail settings, the OAuth2 connection state and "Verbinden". */
fun ElementCreator<*>.handleMailSettings() {
    // Without a stored config every field starts from the defaults of an empty InboundMailConfig
    // and OAuth2Config.
    val stored = db().currentConfig.inboundMail ?: InboundMailConfig()
    val oauth = stored.oauth2Config ?: OAuth2Config()
    // Provider and protocol are kept as enum names because the dropdowns bind strings. save()
    // turns them back with valueOf.
    val provider = KVar<String?>((stored.provider ?: MailProvider.IMAP_GENERIC).name)
    val protocol = KVar<String?>((stored.protocol ?: InboundMailProtocol.IMAP).name)
    val server = KVar(stored.server ?: "")
    val user = KVar(stored.user ?: "")
    val password = KVar(stored.password ?: "")
    val userEmail = KVar(stored.userEmail ?: "")
    val providerName = KVar(oauth.providerName ?: "")
    val clientId = KVar(oauth.clientId ?: "")
    // The stored client secret is never loaded into the form. A blank field on save keeps the
    // stored secret; see saveInboundMailSettings.
    val clientSecret = KVar("")
    val authorizationEndpoint = KVar(oauth.authorizationEndpoint ?: "")
    val tokenEndpoint = KVar(oauth.tokenEndpoint ?: "")
    val scope = KVar(oauth.scope ?: "")
    val redirectUri = KVar(oauth.redirectUri ?: "${if (allowInsecureHttp()) "http" else "https"}://" +
        "${browser.httpRequestInfo.request.headers["Host"] ?: host(browser)}/oauth2/callback")
    // This holds the last saved config, so the status banner changes only after a save, not while
    // the user is typing.
    val connection = KVar(stored)
    val message = KVar<String?>(null)

    // valueOf with !! expects both dropdowns to hold an enum name. The client secret is left null
    // in this OAuth2Config because saveInboundMailSettings fills it from the separate argument.
    fun save(): InboundMailConfig = saveInboundMailSettings(db(), InboundMailConfig(
        MailProvider.valueOf(provider.value!!), InboundMailProtocol.valueOf(protocol.value!!),
        server.value.trim(), user.value.trim(), password.value, userEmail.value.trim(),
        OAuth2Config(providerName.value.trim(), clientId.value.trim(), null, authorizationEndpoint.value.trim(),
            tokenEndpoint.value.trim(), scope.value.trim(), redirectUri.value.trim()),
    ), clientSecret.value).also {
        // The secret field is emptied after each save, so a second save without new input keeps
        // the now stored secret.
        clientSecret.value = ""
        connection.value = it
    }

    formControl { form ->
        div(fomantic.field).new {
            label().text(i18n("ui.settings.mail.provider", "Anmeldung"))
            // This dropdown offers only these two providers.
            dropdown(mapOf("IMAP_GENERIC" to i18n("ui.settings.mail.providerGeneric", "Benutzername und Passwort"),
                "OAUTH2" to "OAuth2"), provider)
        }
        div(fomantic.field).new {
            label().text(i18n("ui.settings.mail.protocol", "Protokoll"))
            // The protocol dropdown lists every InboundMailProtocol constant, using its name as
            // both key and label.
            dropdown(InboundMailProtocol.values().associate { it.name to it.name }, protocol)
        }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.server", "Server"), "imap.example.com", false, server) }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.user", "Benutzer"), "", false, user) }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.password", "Passwort"), "", false, password, InputType.password) }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.userEmail", "Postfach (E-Mail-Adresse)"), "", false, userEmail) }

        h4(fomantic.ui.dividing.header).text("OAuth2")
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.providerName", "Anbieter"), "Google, Microsoft, Yahoo …", false, providerName) }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.clientId", "Client ID"), "", false, clientId) }
        div(fomantic.field).new {
            // When a secret is stored, the placeholder tells the user that leaving the field empty
            // keeps it.
            formInput(i18n("ui.settings.mail.clientSecret", "Client Secret"),
                if (oauth.clientSecret.isNullOrBlank()) "" else i18n("ui.settings.mail.clientSecretKept", "gespeichert – leer lassen, um es zu behalten"),
                false, clientSecret, InputType.password)
        }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.authorizationEndpoint", "Authorization Endpoint"), "https://…", false, authorizationEndpoint) }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.tokenEndpoint", "Token Endpoint"), "https://…", false, tokenEndpoint) }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.scope", "Scope"), "", false, scope) }
        div(fomantic.field).new { formInput(i18n("ui.settings.mail.redirectUri", "Redirect URI"), "", false, redirectUri) }

        // The reconnect flag wins over everything else. Next, OAUTH2 with an access token counts
        // as connected, with the expiry appended when tokenExpiresAt (epoch seconds) is set. Any
        // other case, such as IMAP_GENERIC holding a token, shows "Nicht verbunden".
        render(connection) { conf ->
            val expiry = conf.tokenExpiresAt?.let {
                dateFormat.format(Instant.ofEpochSecond(it))
            }
            val text = when {
                conf.oauthReconnectRequired == true -> i18n("ui.settings.mail.reconnectRequired", "Neu verbinden erforderlich")
                conf.provider == MailProvider.OAUTH2 && conf.oauthAccessToken != null ->
                    i18n("ui.settings.mail.connected", "Verbunden") + (expiry?.let { ", Token gültig bis $it" } ?: "")
                else -> i18n("ui.settings.mail.notConnected", "Nicht verbunden")
            }
            // The warning style is used only when a reconnect is required; every other state uses
            // the info style.
            div(if (conf.oauthReconnectRequired == true) fomantic.ui.warning.message else fomantic.ui.info.message)
                .apply { setAttributeRaw("style", "display: block;") }.text(text)
        }
        render(message) { msg -> if (msg != null) div(fomantic.ui.success.message).apply { setAttributeRaw("style", "display: block;") }.text(msg) }
        displayErrorMessages(form)

        // Saving does not call form.isValid(), so the OAuth2 completeness check below holds back
        // only "Verbinden".
        buttonWithLoader(i18n("ui.settings.mail.save", "Speichern")) {
            save()
            message.value = i18n("ui.settings.mail.saved", "Gespeichert")
        }
        // The check returns a message only when OAUTH2 is chosen and client id, authorization
        // endpoint or token endpoint is blank. Otherwise it returns null.
        form.withValidation {
            if (provider.value == MailProvider.OAUTH2.name && (clientId.value.isBlank() || authorizationEndpoint.value.isBlank() || tokenEndpoint.value.isBlank()))
                i18n("ui.settings.mail.oauthIncomplete", "Für OAuth2 werden Client ID, Authorization und Token Endpoint gebraucht.") else null
        }
        // For a provider other than OAuth2 an error is shown and nothing is saved. With an invalid
        // form or no session id, nothing is saved and the browser is not redirected.
        buttonWithLoader(i18n("ui.settings.mail.connect", "Verbinden")) {
            val session = sessionId(browser)
            if (provider.value != MailProvider.OAUTH2.name) {
                form.errors.value = listOf(i18n("ui.settings.mail.oauthOnly", "Verbinden gibt es nur für OAuth2."))
            } else if (form.isValid() && session != null) {
                // Saving before the redirect means the stored config already holds the endpoints
                // and client data the provider is reached with.
                val saved = save()
                val state = generateRandomString(32)
                Sessions.setOAuthState(session, state)
                // saved.oauth2Config is non-null here because save() always passes an OAuth2Config
                // and the merge keeps it through copy.
                browser.navigateTo(GenericOAuth2Service(saved.oauth2Config!!).authorizationUrl(state))
            }
        }
    }
}

/** Stores the form's settings into the instance's config; the connection's tokens stay, a blank client secret keeps the stored one. */
internal fun saveInboundMailSettings(db: DbContext, form: InboundMailConfig, clientSecret: String): InboundMailConfig {
    // copy on the current config keeps every field the form does not set, such as tokens, expiry
    // and the reconnect flag. Only provider, protocol, server, user, password, mailbox and OAuth2
    // settings are replaced.
    val current = db.currentConfig.inboundMail ?: InboundMailConfig()
    // A non-blank secret is encrypted before storing. A blank one falls back to the stored secret,
    // which stays null if none was ever saved.
    val secret = clientSecret.takeIf { it.isNotBlank() }?.let { TokenEncryptionService.encryptTokenBestEffort(it) }
        ?: current.oauth2Config?.clientSecret
    val saved = current.copy(provider = form.provider, protocol = form.protocol, server = form.server, user = form.user,
        password = form.password, userEmail = form.userEmail, oauth2Config = form.oauth2Config?.copy(clientSecret = secret))
    // The in-memory config is updated first and then persisted, so later reads of currentConfig
    // see the new settings.
    db.currentConfig.inboundMail = saved
    db.config.save(db.currentConfig)
    return saved
}
