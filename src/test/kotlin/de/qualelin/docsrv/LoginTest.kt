package de.qualelin.docsrv

import de.qualelin.docsrv.model.PendingLogins
import de.qualelin.docsrv.model.Session
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.replaceOneById
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.server.testing.testApplication
import java.time.ZonedDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.eq

class LoginTest {
    init { TestDb.start() }

    private fun admin(host: String) = db(host).users.findOne(User::emailAdress eq "admin@example.org")!!

    @Test
    fun `a pending login becomes a session and a cookie, once, on its own host only`() = testApplication {
        application { docsrv() }
        val client = createClient { followRedirects = false }
        val code = PendingLogins.create("login.test", admin("login.test")._id, "UA")
        val ok = client.get("/login/callback?code=$code") { header(HttpHeaders.Host, "login.test") }
        assertEquals("/", ok.headers[HttpHeaders.Location])
        val sessionId = Regex("SESSION=([^;]+)").find(ok.headers[HttpHeaders.SetCookie]!!)!!.groupValues[1]
        assertEquals(listOf(sessionId), admin("login.test").sessions!!.map { it.sessionId })

        val again = client.get("/login/callback?code=$code") { header(HttpHeaders.Host, "login.test") }
        assertEquals("/login", again.headers[HttpHeaders.Location])
        val foreign = PendingLogins.create("other.test", admin("login.test")._id, "UA")
        assertEquals("/login", client.get("/login/callback?code=$foreign") { header(HttpHeaders.Host, "login.test") }.headers[HttpHeaders.Location])

        client.get("/logout") { header(HttpHeaders.Host, "login.test"); header(HttpHeaders.Cookie, "SESSION=$sessionId") }
        assertEquals(emptyList<Session>(), admin("login.test").sessions)
    }

    @Test
    fun `an expired session opens no page and is dropped`() = testApplication {
        application { docsrv() }
        val user = admin("expiry.test")
        user.sessions = listOf(Session("old", ZonedDateTime.now().minusMinutes(1), "UA"), Session("fresh", ZonedDateTime.now().plusDays(1), "UA"))
        db("expiry.test").users.replaceOneById(user._id!!, user)
        suspend fun page(session: String) = client.get("/") { header(HttpHeaders.Host, "expiry.test"); header(HttpHeaders.Cookie, "SESSION=$session") }.bodyAsText()
        assertFalse(page("old").contains("Abmelden"))
        assertTrue(page("fresh").contains("Abmelden"))
        assertEquals(listOf("fresh"), admin("expiry.test").sessions!!.map { it.sessionId })

        // A login cached with an expired entry still stored, then a login on another device: dropping the entry keeps the later login
        user.sessions = listOf(Session("old", ZonedDateTime.now().minusMinutes(1), "UA"))
        db("expiry.test").users.replaceOneById(user._id!!, user)
        Sessions.start("expiry.test", "first", admin("expiry.test"), "UA")
        Sessions.start("expiry.test", "second", admin("expiry.test"), "UA")
        assertTrue(page("first").contains("Abmelden"))
        assertEquals(listOf("first", "second"), admin("expiry.test").sessions!!.map { it.sessionId })
    }
}
