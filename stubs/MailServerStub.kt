// Stand-in for the mail server of the inbound mail import, for local runs only: GreenMail with
// IMAPS on 127.0.0.1:993, POP3S on 127.0.0.1:995 and SMTP on 127.0.0.1:3025 (to deliver test mails).
// Start:  MailServerStub [user password]   (-Dgreenmail.tls.keystore.file=… -Dgreenmail.tls.keystore.password=…)
//         MailServerStub --any-password     (accepts every login: GreenMail has no IMAP XOAUTH2, so for the
//                                            OAuth2 path JavaMail logs in with the access token as password)
// Send:   MailServerStub send FROM TO SUBJECT [file.pdf …]   (a test mail over the stand-in's SMTP)
package stubs

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.File
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

object MailServerStub {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.firstOrNull() == "send") return sendTestMail(args[1], args[2], args[3], args.drop(4).map(::File))
        val greenMail = GreenMail(arrayOf(
            ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
            ServerSetup(995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S),
            ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
        ).onEach { it.serverStartupTimeout = 20_000 })
        if (args.firstOrNull() == "--any-password") {
            greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        } else {
            greenMail.setUser(args.getOrElse(0) { "import@example.com" }, args.getOrElse(1) { "secret" })
        }
        greenMail.start()
        println("Mail stand-in: IMAPS 127.0.0.1:993, POP3S 127.0.0.1:995, SMTP 127.0.0.1:3025")
        Runtime.getRuntime().addShutdownHook(Thread { greenMail.stop() })
        Thread.currentThread().join()
    }

    /** Sends one mail with the given files attached over the stand-in's SMTP port. */
    fun sendTestMail(from: String, to: String, subject: String, files: List<File>, smtpPort: Int = 3025) {
        val session = Session.getInstance(Properties().apply { put("mail.smtp.host", "127.0.0.1"); put("mail.smtp.port", "$smtpPort") })
        val body = MimeMultipart().apply {
            addBodyPart(MimeBodyPart().apply { setText("Testmail: ${files.joinToString { it.name }}") })
            files.forEach { f -> addBodyPart(MimeBodyPart().apply { dataHandler = DataHandler(FileDataSource(f)); fileName = f.name }) }
        }
        Transport.send(MimeMessage(session).apply {
            setFrom(InternetAddress(from)); setRecipients(Message.RecipientType.TO, to); setSubject(subject); setContent(body)
        })
        println("Sent \"$subject\" to $to with ${files.size} attachment(s)")
    }
}
