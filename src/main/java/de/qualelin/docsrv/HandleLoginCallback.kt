/*
 * Turns a one-time login code into a session: the pending login is consumed, its host and user are
 * checked, a session is started, its id is set as a cookie, and the client is sent to /. Any
 * failed step redirects to /login.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.PendingLogins
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.persistence.findOne
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.host
import io.ktor.server.response.respondRedirect
import io.ktor.util.pipeline.PipelineContext
import java.util.UUID
import org.litote.kmongo.eq

suspend fun PipelineContext<Unit, ApplicationCall>.handleLoginCallback() {
    val code = context.request.queryParameters["code"] ?: ""
    val lc = PendingLogins.consume(code)
    if (lc == null) {
        context.respondRedirect("/login")
        return
    }
    // The case-insensitive host check stops a code issued for one host from opening a session on
    // another.
    if (!lc.hostname.equals(context.request.host(), true)) {
        context.respondRedirect("/login")
        return
    }
    val user = db(lc.hostname).users.findOne(User::_id eq lc.userId)
    if (user == null) {
        context.respondRedirect("/login")
        return
    }
    val sessionId = UUID.randomUUID().toString()
    Sessions.start(lc.hostname, sessionId, user, lc.userAgent)
    setSessionCookie(context, sessionId)
    context.respondRedirect("/")
}
