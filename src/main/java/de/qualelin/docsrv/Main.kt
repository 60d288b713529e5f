/*
 * Starts the embedded Jetty server and wires the Ktor routes. Plain HTTP handlers serve the
 * callbacks, the cron mail import, doctag links, files and logout. A catch-all route hands every
 * other path to Kweb, which then picks the page by path. Pages wrapped in authRequired need the
 * SESSION cookie that setSessionCookie writes and Sessions resolves.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.api.oauth2Callback
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.host
import de.qualelin.docsrv.remotes.handleMailImport
import de.qualelin.docsrv.ui.document.handleDocumentList
import de.qualelin.docsrv.ui.document.handleDocumentView
import de.qualelin.docsrv.ui.document.handleSignRequestList
import de.qualelin.docsrv.ui.settings.UsersSettingsContent
import de.qualelin.docsrv.ui.settings.handleMailSettings
import de.qualelin.docsrv.ui.settings.handleTemplateSettings
import de.qualelin.docsrv.ui.pageBorderAndTitle
import io.ktor.http.Cookie
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.embeddedServer
import io.ktor.server.http.content.staticResources
import io.ktor.server.jetty.Jetty
import io.ktor.server.request.host
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kweb.Kweb
import kweb.WebBrowser
import kweb.plugins.fomanticUI.fomanticUIPlugin
import kweb.respondKweb
import kweb.route
import kweb.title
import kweb.util.json

fun main() {
    // Binds only to the loopback address; the port comes from port().
    embeddedServer(Jetty, port = port(), host = "127.0.0.1") { docsrv() }.start(wait = true)
}

/** The routes: HTTP handlers first, every other path is a Kweb page. */
fun Application.docsrv() {
    // Kweb pushes page updates over a websocket, so the WebSockets plugin is installed before
    // Kweb.
    install(WebSockets)
    install(Kweb) { plugins = listOf(fomanticUIPlugin) }
    routing {
        // Serves the classpath's webjars under the path that buildPage's script tag loads.
        staticResources("/ressources/webjars", "META-INF.resources.webjars")
        staticResources("/ressources", "ressources")
        get("/login/callback") { handleLoginCallback() }
        get("/oauth2/callback") { oauth2Callback() }
        get("/cron/mail-import") { handleMailImport() }
        get("/d/{code}") { handleDoctag() }
        get("/files/{id}") { handleFile() }
        get("/logout") {
            // The session is dropped on the server first, when the request carries one.
            call.request.cookies["SESSION"]?.let { Sessions.invalidate(call.request.host(), it) }
            // An empty value with max age 0 tells the browser to delete the cookie.
            setSessionCookie(call, "", 0)
            call.respondRedirect("/login")
        }
        get("/{visitedUrl...}") { call.respondKweb { buildPage() } }
    }
}

/** The SESSION cookie: HttpOnly, path /, Secure unless insecure HTTP is allowed. */
fun setSessionCookie(call: ApplicationCall, sessionId: String, maxAge: Int = 14 * 24 * 3600) {
    // The default max age is 14 × 24 × 3600 = 1,209,600 seconds, fourteen days.
    call.response.cookies.append(Cookie("SESSION", sessionId, maxAge = maxAge, path = "/", secure = !allowInsecureHttp(), httpOnly = true))
}

/**
 * Runs for each Kweb page load; the route block then chooses the content from the browser's path.
 */
private fun WebBrowser.buildPage() {
    // Must come first: db, sessionId and getAuthenticatedUser read these cached facts during
    // events after the HTTP request is gone.
    host(this) // keeps what the request says for the page's later events
    doc.head {
        title().text("docsrv")
        element("script", mapOf("src" to "/ressources/webjars/html5-qrcode/2.2.1/html5-qrcode.min.js".json))
    }
    doc.body {
        route {
            // The login page is the one Kweb path open without a session besides the two below.
            path("/login") { loginPage() }
            path("/") { authRequired { pageBorderAndTitle("Dokumente") { it.handleDocumentList() } } }
            path("/documents") { authRequired { pageBorderAndTitle("Dokumente") { it.handleDocumentList() } } }
            // Not wrapped in authRequired, so this path and /signrequests render without a
            // session; doctag links redirect here.
            path("/documents/{id}") { params -> pageBorderAndTitle("Dokument") { it.handleDocumentView(params.getValue("id").value) } }
            path("/signrequests") { pageBorderAndTitle("Signaturanfragen") { it.handleSignRequestList() } }
            path("/settings/templates") {
                // Passes the signed-in user's first and last name, or an empty string when none
                // resolves.
                authRequired { pageBorderAndTitle("Vorlagen") { it.handleTemplateSettings(getAuthenticatedUser(browser)?.let { u -> "${u.firstName} ${u.lastName}" } ?: "") } }
            }
            // Drawn without pageBorderAndTitle, unlike the other pages.
            path("/settings/users") { authRequired { UsersSettingsContent(this) } }
            path("/settings/system/mail") { authRequired { pageBorderAndTitle("E-Mail") { it.handleMailSettings() } } }
        }
    }
}
