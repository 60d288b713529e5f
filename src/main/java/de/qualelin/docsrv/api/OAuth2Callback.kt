/*
 * Handles the redirect back from an OAuth2 provider for inbound mail by checking the query
 * parameters and matching the state against the one held for the session cookie. It then finds the
 * user who owns that session, exchanges the code for tokens and stores them encrypted in the
 * current config for the request's host. Control runs top to bottom with early returns, each
 * sending a plain-text 400, 401 or 404. Any exception ends in a 500 HTML page that shows the
 * escaped root cause, while success renders a page that redirects to the mail settings.
 */
package de.qualelin.docsrv.api

import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.model.Session
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.services.TokenEncryptionService

import io.ktor.server.application.ApplicationCall
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.host
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext

import java.time.Instant

import org.litote.kmongo.div
import org.litote.kmongo.eq

/**
 * OAuth2 callback endpoint for inbound mail authentication
 * Receives authorization code from provider and exchanges it for tokens
 */
suspend fun PipelineContext<Unit, ApplicationCall>.oauth2Callback() {
    try {
        // The database handle is resolved from the request's Host, so the config read and saved
        // below is the one returned for that host.
        val db = db(context.request.host())
        
        // Get parameters from callback
        val error = context.request.queryParameters["error"]
        // A provider error is checked before code and state, so a refused authorization reports
        // the provider's reason instead of "Missing authorization code".
        if (error != null) {
            // A missing or blank description falls back to fixed text, so the response never ends
            // in an empty dash.
            val errorDescription = context.request.queryParameters["error_description"]
                ?.takeIf { it.isNotBlank() }
                ?: "No description provided by the OAuth2 provider"
            context.respondText(
                "OAuth2 provider error: $error - $errorDescription",
                status = HttpStatusCode.BadRequest
            )
            return
        }
        
        // The return inside run leaves the whole handler because run is inline, and each required
        // value below uses the same pattern.
        val code = context.request.queryParameters["code"]
            ?: run {
                context.respondText("Missing authorization code", status = HttpStatusCode.BadRequest)
                return
            }
        
        val state = context.request.queryParameters["state"]
            ?: run {
                context.respondText("Missing state parameter", status = HttpStatusCode.BadRequest)
                return
            }
        
        // Get session/user from cookie
        val sessionId = context.request.cookies["SESSION"]
            ?: run {
                context.respondText("Missing session", status = HttpStatusCode.Unauthorized)
                return
            }

        val expectedState = Sessions.popOAuthState(sessionId)
        // A null or blank expected state is rejected outright, so a request with an empty state
        // can never pass by matching an empty stored value. This check runs before any user lookup
        // or token exchange.
        if (expectedState.isNullOrBlank() || expectedState != state) {
            context.respondText("Invalid OAuth2 state", status = HttpStatusCode.BadRequest)
            return
        }

        // Matches the user whose sessions list holds an entry with this session id, using a nested
        // field path.
        val user = db.users.findOne(User::sessions / Session::sessionId eq sessionId)
            ?: run {
                context.respondText("User not found", status = HttpStatusCode.NotFound)
                return
            }
        
        // The id is only used in the success log line, and it becomes an empty string when the
        // user has no id.
        val userId = user._id ?: ""
        
        // Get inbound mail config
        val mailConfig = db.currentConfig.inboundMail
            ?: run {
                context.respondText("No mail configuration", status = HttpStatusCode.BadRequest)
                return
            }
        
        val oauth2Config = mailConfig.oauth2Config
            ?: run {
                context.respondText("No OAuth2 configuration", status = HttpStatusCode.BadRequest)
                return
            }
        
        // Exchange code for tokens (decrypt client secret for OAuth2 service)
        val oauth2ConfigWithDecryptedSecret = oauth2Config.copy(
            clientSecret = oauth2Config.clientSecret?.let { 
                TokenEncryptionService.decryptTokenBestEffort(it) 
            }
        )
        val oauth2Service = GenericOAuth2Service(oauth2ConfigWithDecryptedSecret)
        // An exception from the exchange is handled by the catch block below, so nothing is saved
        // in that case.
        val tokens = oauth2Service.exchangeCodeForTokens(code)
        
        // Encrypt tokens before storing
        val encryptedAccessToken = TokenEncryptionService.encryptTokenBestEffort(tokens.access_token)
        // Without a refresh token, null is stored at the next assignment and replaces any earlier
        // refresh token.
        val encryptedRefreshToken = tokens.refresh_token?.let { TokenEncryptionService.encryptTokenBestEffort(it) }
        
        // Save tokens to config
        mailConfig.provider = MailProvider.OAUTH2
        mailConfig.oauthAccessToken = encryptedAccessToken
        mailConfig.oauthRefreshToken = encryptedRefreshToken
        // expires_in is taken as seconds from now. For example, a current epoch second of 1000000
        // with expires_in 3600 stores 1003600.
        mailConfig.tokenExpiresAt = Instant.now().plusSeconds(tokens.expires_in).epochSecond
        mailConfig.oauthReconnectRequired = false
        
        // Save back to database
        db.currentConfig.inboundMail = mailConfig
        // The whole current config document is saved, not just the inbound mail part.
        db.config.save(db.currentConfig)
        
        oauth2Logger.info("OAuth2 tokens successfully exchanged for user $userId (${oauth2Config.providerName})")
        
        // Render success page
        val successHtml = """
                <html>
                <head><title>OAuth2 Erfolg</title></head>
                <body>
                    <h1>✓ Authentifizierung erfolgreich!</h1>
                    <p>Sie haben sich erfolgreich mit <strong>${oauth2Config.providerName}</strong> verbunden.</p>
                    <p>Sie werden weitergeleitet... Falls nicht, <a href="/settings/system/mail">bitte hier klicken</a>.</p>
                    <script>window.location.href = '/settings/system/mail';</script>
                </body>
                </html>
            """.trimIndent()
        context.respondText(successHtml, ContentType.Text.Html)
    } catch (e: Exception) {
        oauth2Logger.error("OAuth2 callback failed", e)

        // Follows the cause chain to its end, so the innermost exception is reported, not a
        // wrapper.
        val rootCause = generateSequence<Throwable>(e) { it.cause }.last()
        // Kotlin's simpleName is null for anonymous classes, so the Java simple name is used then.
        val rootCauseType = rootCause::class.simpleName ?: rootCause.javaClass.simpleName
        // Prefers the root cause's message, then the outer exception's message, then fixed text.
        val rootCauseMessage = rootCause.message.takeUnless { it.isNullOrBlank() }
            ?: e.message.takeUnless { it.isNullOrBlank() }
            ?: "No exception message available"
        // "&" is replaced first so the entities added for "<" and ">" are not escaped a second
        // time. For example, "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        val sanitizedMessage = "$rootCauseType: $rootCauseMessage"
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")

        // Only the escaped message is inserted into the page.
        val errorHtml = """
                <html>
                <head><title>OAuth2 Fehler</title></head>
                <body>
                    <h1>OAuth2-Authentifizierung fehlgeschlagen</h1>
                    <p>Technischer Fehler: <code>$sanitizedMessage</code></p>
                    <p>Bitte pruefen Sie insbesondere:</p>
                    <ol>
                        <li>Redirect URI (muss exakt mit der Provider-App uebereinstimmen)</li>
                        <li>Client ID und Client Secret</li>
                        <li>Token Endpoint und Scope</li>
                        <li>OAuth2-Flow neu starten (Callback-Link nicht erneut verwenden)</li>
                    </ol>
                </body>
                </html>
                """.trimIndent()

        // Unlike the early returns, this failure is answered with status 500 and an HTML body.
        context.respondText(errorHtml, ContentType.Text.Html, HttpStatusCode.InternalServerError)
    }
}
