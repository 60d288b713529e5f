package de.qualelin.docsrv

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import de.qualelin.docsrv.model.OAuth2Config
import de.qualelin.docsrv.services.GenericOAuth2Service
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.security.KeyStore
import java.util.Properties
import javax.activation.DataHandler
import javax.mail.Session
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import javax.mail.util.ByteArrayDataSource
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import no.nav.security.mock.oauth2.MockOAuth2Server
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font

/** The stand-ins in-process: GreenMail IMAPS on 127.0.0.1:993 (the port MailReceiver uses) and mock-oauth2-server. */
object MailStandIns {
    val greenMail: GreenMail by lazy {
        val keystore = Files.createTempDirectory("greenmail").resolve("keystore.p12").toString()
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "greenmail", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "changeit")
            .inheritIO().start().waitFor()
        System.setProperty("greenmail.tls.keystore.file", keystore)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        val trust = KeyStore.getInstance("PKCS12").apply { File(keystore).inputStream().use { load(it, "changeit".toCharArray()) } }
        SSLContext.setDefault(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
        })
        // GreenMail has no IMAP XOAUTH2; JavaMail then logs in with the access token as password, so logins are not checked.
        GreenMail(ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).apply { start() }
    }

    val oauth: MockOAuth2Server by lazy { MockOAuth2Server().apply { start(InetAddress.getByName("127.0.0.1"), 0) } }

    fun oauthConfig(redirectUri: String) = OAuth2Config("Stand-in", "docsrv", "client-secret",
        oauth.authorizationEndpointUrl("docsrv").toString(), oauth.tokenEndpointUrl("docsrv").toString(), "openid", redirectUri)

    /** The provider's login: signs in on the login form of the authorization URL and returns the code sent back with [state]. */
    fun authorize(config: OAuth2Config, state: String): String {
        val login = HttpRequest.newBuilder(URI(GenericOAuth2Service(config).authorizationUrl(state)))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("username=import")).build()
        val location = HttpClient.newHttpClient().send(login, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Location").get()
        check(location.startsWith(config.redirectUri!!) && "state=$state" in location) { location }
        return Regex("code=([^&]+)").find(location)!!.groupValues[1]
    }

    fun pdf(text: String): ByteArray = PDDocument().use { doc ->
        val page = PDPage().also { doc.addPage(it) }
        PDPageContentStream(doc, page).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f); it.showText(text); it.endText() }
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /** Delivers a mail from [from] with the named PDFs attached into the mailbox of [to]. */
    fun deliver(to: String, from: String, subject: String, vararg pdfs: Pair<String, ByteArray>) {
        greenMail.setUser(to, to, "unused")
        val body = MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setText("Anbei") })
            pdfs.forEach { (name, bytes) -> addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(ByteArrayDataSource(bytes, "application/pdf")); fileName = name }) }
        }
        val message = MimeMessage(Session.getInstance(Properties())).apply {
            setFrom(from); setRecipient(javax.mail.Message.RecipientType.TO, InternetAddress(to)); setSubject(subject); setContent(body); saveChanges()
        }
        greenMail.userManager.getUser(to).deliver(message)
    }
}
