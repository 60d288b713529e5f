package de.qualelin.docsrv

import de.qualelin.docsrv.model.DocsrvConfig
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentOrigin
import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol
import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.model.Sessions
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.remotes.mailImportSenderAddress
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.services.TokenEncryptionService
import de.qualelin.docsrv.ui.settings.saveInboundMailSettings
import de.qualelin.lib.resolveCronSecretToken
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import java.time.Instant
import kotlin.concurrent.thread
import kotlin.io.path.createTempFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.eq

class MailJobsTest {
    init {
        TestDb.start()
        TokenEncryptionService.keyPhrase = "test-key"
    }

    private fun stored(host: String) = db(host).config.findOne(DocsrvConfig::_id eq "1")!!.inboundMail!!

    @Test
    fun `mail settings are stored, the client secret encrypted, and come back after a reload`() {
        val db = db("settings.test")
        val form = InboundMailConfig(MailProvider.OAUTH2, InboundMailProtocol.POP3, "pop.example.org", "u", "pw", "box@example.org",
            MailStandIns.oauthConfig("https://settings.test/oauth2/callback").copy(clientSecret = null))
        saveInboundMailSettings(db, form, "s3cret")
        db.currentConfig.inboundMail!!.oauthAccessToken = "kept-token"
        saveInboundMailSettings(db, form.copy(server = "pop2.example.org"), "")
        val reloaded = stored("settings.test")
        assertEquals("pop2.example.org", reloaded.server)
        assertEquals(form.oauth2Config!!.tokenEndpoint, reloaded.oauth2Config!!.tokenEndpoint)
        assertEquals("kept-token", reloaded.oauthAccessToken)
        assertNotEquals("s3cret", reloaded.oauth2Config!!.clientSecret)
        assertEquals("s3cret", TokenEncryptionService.decryptTokenBestEffort(reloaded.oauth2Config!!.clientSecret!!))
        // Tokens stored before a key was set, or stored without a key, pass as they are
        assertEquals("plain-token", TokenEncryptionService.decryptTokenBestEffort("plain-token"))
        TokenEncryptionService.keyPhrase = null
        try {
            assertEquals("plain-token", TokenEncryptionService.encryptTokenBestEffort("plain-token"))
        } finally {
            TokenEncryptionService.keyPhrase = "test-key"
        }
    }

    @Test
    fun `connect - provider error, missing code and reused state store nothing, the right callback stores encrypted tokens`() = testApplication {
        application { docsrv() }
        val host = "connect.test"
        val user = db(host).users.findOne(User::emailAdress eq "admin@example.org")!!
        Sessions.start(host, "connect-session", user, "UA")
        val config = MailStandIns.oauthConfig("http://$host/oauth2/callback")
        saveInboundMailSettings(db(host), InboundMailConfig(MailProvider.IMAP_GENERIC, oauth2Config = config), config.clientSecret!!)
        suspend fun callback(query: String) = client.get("/oauth2/callback?$query") {
            header(HttpHeaders.Host, host); header(HttpHeaders.Cookie, "SESSION=connect-session")
        }
        // Connects started at once on several request threads each keep their state
        (1..4).map { t -> thread { repeat(5000) { Sessions.setOAuthState("parallel-$t-$it", "s$it") } } }.forEach { it.join() }
        assertTrue((1..4).all { t -> (0 until 5000).all { Sessions.popOAuthState("parallel-$t-$it") == "s$it" } })
        Sessions.setOAuthState("connect-session", "state-1")
        val code = MailStandIns.authorize(config, "state-1")
        assertTrue("OAuth2 provider error: access_denied" in callback("error=access_denied&state=state-1").bodyAsText())
        assertTrue("Missing authorization code" in callback("state=state-1").bodyAsText())
        assertNull(stored(host).oauthAccessToken)

        val ok = callback("code=$code&state=state-1")
        assertEquals(HttpStatusCode.OK, ok.status)
        assertTrue("Authentifizierung erfolgreich" in ok.bodyAsText())
        val connected = stored(host)
        assertEquals(MailProvider.OAUTH2, connected.provider)
        assertTrue(connected.oauthAccessToken!!.startsWith("enc:") && connected.oauthRefreshToken!!.startsWith("enc:"))
        assertTrue(connected.tokenExpiresAt!! > Instant.now().epochSecond)

        assertEquals(HttpStatusCode.BadRequest, callback("code=$code&state=state-1").status)
        assertEquals(connected, stored(host))
    }

    @Test
    fun `a cron token generated after a blank entry in the secret file stays the same on the next start`() {
        val file = createTempFile().toFile().apply { writeText("DOCSRV_CRON_SECRET_TOKEN=\n"); deleteOnExit() }
        val token = resolveCronSecretToken(null, true, file.path)
        assertEquals(token, resolveCronSecretToken(null, true, file.path))
        assertEquals(2, file.readLines().size)
    }

    @Test
    fun `the mail import turns PDFs into documents of the default workflow with the sender as origin and deletes only fully imported mails`() = testApplication {
        application { docsrv() }
        val host = "import.test"
        val box = "import@example.org"
        saveInboundMailSettings(db(host), InboundMailConfig(MailProvider.IMAP_GENERIC, InboundMailProtocol.IMAP, "127.0.0.1", box, "pw"), "")
        MailStandIns.deliver(box, "Max Muster <max@example.org>", "eins", "Rechnung.pdf" to MailStandIns.pdf("Rechnung 17"))
        MailStandIns.deliver(box, "eva@example.org", "zwei", "A.pdf" to MailStandIns.pdf("Blatt A"), "B.PDF" to MailStandIns.pdf("Blatt B"))
        MailStandIns.deliver(box, "eva@example.org", "ohne PDF")

        assertEquals(HttpStatusCode.Forbidden, client.get("/cron/mail-import?token=wrong") { header(HttpHeaders.Host, host) }.status)
        val answer = client.get("/cron/mail-import?token=test-cron-token") { header(HttpHeaders.Host, host) }.bodyAsText()
        assertEquals("Mail import: 3 documents imported", answer)

        val documents = db(host).documents.find().toList().sortedBy { it.name }
        assertEquals(listOf("A", "B", "Rechnung"), documents.map(Document::name))
        assertTrue(documents.last().fullText!!.contains("Rechnung 17"))
        val defaultWorkflowId = db(host).currentConfig.workflow!!.defaultWorkflowId!!
        assertTrue(documents.all { it.workflow!!._id == defaultWorkflowId && it.getAvailableWorkflowActions(true, host)!!.isNotEmpty() })
        val origins = documents.map { db(host).documentOrigins.findOneById(it.url!!)!! }
        assertEquals(listOf("eva@example.org", "eva@example.org", "max@example.org"), origins.map(DocumentOrigin::mailSender))
        assertTrue(origins.all { it.source == "mail" && it.instanceHostname == host })
        assertNull(mailImportSenderAddress(null))
        assertNull(mailImportSenderAddress(""))
        assertEquals(listOf("ohne PDF"), MailStandIns.greenMail.getReceivedMessagesForDomain(box).map { it.subject })
    }

    @Test
    fun `with OAuth2 an expired access token is refreshed before the import and the new one stored`() = testApplication {
        application { docsrv() }
        val host = "oauthimport.test"
        val box = "oauth@example.org"
        val config = MailStandIns.oauthConfig("http://$host/oauth2/callback")
        val tokens = GenericOAuth2Service(config).exchangeCodeForTokens(MailStandIns.authorize(config, "s"))
        saveInboundMailSettings(db(host), InboundMailConfig(MailProvider.OAUTH2, server = "127.0.0.1", userEmail = box, oauth2Config = config), config.clientSecret!!)
        db(host).currentConfig.inboundMail = db(host).currentConfig.inboundMail!!.copy(
            oauthAccessToken = TokenEncryptionService.encryptTokenBestEffort(tokens.access_token),
            oauthRefreshToken = TokenEncryptionService.encryptTokenBestEffort(tokens.refresh_token!!),
            tokenExpiresAt = Instant.now().epochSecond - 10)
        db(host).config.save(db(host).currentConfig)
        MailStandIns.deliver(box, "max@example.org", "per OAuth2", "Vertrag.pdf" to MailStandIns.pdf("Vertrag"))

        val answer = client.get("/cron/mail-import?token=test-cron-token") { header(HttpHeaders.Host, host) }.bodyAsText()
        assertEquals("Mail import: 1 documents imported", answer)
        val refreshed = stored(host)
        assertTrue(refreshed.tokenExpiresAt!! > Instant.now().epochSecond)
        assertNotEquals(tokens.access_token, TokenEncryptionService.decryptTokenBestEffort(refreshed.oauthAccessToken!!))
    }
}
