package de.qualelin.docsrv

import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.remotes.mailImportSenderAddress
import de.qualelin.docsrv.services.TokenEncryptionService
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.eq

class MailRulesTest {
    init { TestDb.start() }

    @Test
    fun `tokens encrypt and decrypt under the key, and pass as they are without key or when not encrypted`() {
        val saved = TokenEncryptionService.keyPhrase
        try {
            TokenEncryptionService.keyPhrase = "test-key"
            val encrypted = TokenEncryptionService.encryptTokenBestEffort("access-123")
            assertNotEquals("access-123", encrypted)
            assertEquals("access-123", TokenEncryptionService.decryptTokenBestEffort(encrypted))
            assertEquals("plain-old-token", TokenEncryptionService.decryptTokenBestEffort("plain-old-token"))
            TokenEncryptionService.keyPhrase = null
            assertEquals("access-123", TokenEncryptionService.encryptTokenBestEffort("access-123"))
            assertEquals("access-123", TokenEncryptionService.decryptTokenBestEffort("access-123"))
        } finally {
            TokenEncryptionService.keyPhrase = saved
        }
    }

    @Test
    fun `the sender is the first address of the From header`() {
        assertEquals("max@example.org", mailImportSenderAddress("Max Muster <max@example.org>, eva@example.org"))
        assertEquals("eva@example.org", mailImportSenderAddress(" eva@example.org "))
        assertNull(mailImportSenderAddress(null))
        assertNull(mailImportSenderAddress(""))
    }

    @Test
    fun `the callback refuses a state that is not the one kept for the session, and stores nothing`() = testApplication {
        application { docsrv() }
        val host = "state.test"
        val user = db(host).users.findOne(User::emailAdress eq "admin@example.org")!!
        Sessions.start(host, "state-session", user, "UA")
        db(host).currentConfig.inboundMail = InboundMailConfig(oauth2Config = MailStandIns.oauthConfig("http://$host/oauth2/callback"))
        db(host).config.save(db(host).currentConfig)
        suspend fun callback(state: String) = client.get("/oauth2/callback?code=any&state=$state") {
            header(HttpHeaders.Host, host); header(HttpHeaders.Cookie, "SESSION=state-session")
        }
        val noPending = callback("guess")
        assertEquals(HttpStatusCode.BadRequest, noPending.status)
        Sessions.setOAuthState("state-session", "expected")
        assertTrue("Invalid OAuth2 state" in callback("other").bodyAsText())
        assertTrue("Invalid OAuth2 state" in callback("expected").bodyAsText(), "a wrong try uses the state up")
        assertNull(db(host).config.findOne()!!.inboundMail!!.oauthAccessToken)
    }
}
