/*
 * Serves a cron endpoint that turns the PDF attachments in an instance's mailbox into stored
 * documents. handleMailImport checks the secret token and the mail configuration, then runs
 * importMail on the IO dispatcher. importMail connects through MailReceiver, walks the received
 * messages, collects each one's PDF parts with the recursive pdfParts and hands every part to
 * importPdf. importPdf stores the file, a Document and its DocumentOrigin. A message is marked
 * deleted only when all its PDFs imported, and the folder is closed before the receiver.
 */
package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.cronSecretToken
import de.qualelin.docsrv.extractFirstDocumentId
import de.qualelin.docsrv.extractTextFromPdf
import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentOrigin
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.resolveDocumentFullText
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.ui.forms.ensurePdfFileName
import de.qualelin.lib.generateRandomString
import de.qualelin.lib.toSha1HexString
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.host
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import java.util.Base64
import javax.mail.Message
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.internet.MimeUtility
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bson.types.ObjectId

/** `/cron/mail-import?token=…`: imports the PDFs of the instance's mailbox as documents. */
suspend fun PipelineContext<Unit, ApplicationCall>.handleMailImport() {
    val expectedToken = cronSecretToken()
    // A missing or blank configured token rejects every call, so the endpoint stays closed until a
    // token is set.
    if (expectedToken.isNullOrBlank() || context.request.queryParameters["token"] != expectedToken) {
        context.respondText("Forbidden", status = HttpStatusCode.Forbidden)
        return
    }
    // The database is picked by the request's host, so each instance imports only its own mailbox.
    val db = db(context.request.host())
    if (db.currentConfig.inboundMail == null) {
        context.respondText("No mail configuration", status = HttpStatusCode.BadRequest)
        return
    }
    try {
        // Any exception here, including a failed connection, is logged and answered with 502 and
        // the exception's message.
        val imported = withContext(Dispatchers.IO) { importMail(db) }
        context.respondText("Mail import: $imported documents imported")
    } catch (e: Exception) {
        logger.error("Mail import failed", e)
        context.respondText("Mail import failed: ${e.message}", status = HttpStatusCode.BadGateway)
    }
}

/** Imports every PDF attachment of the unseen mails; a mail whose PDFs all came in is deleted. Returns the count. */
internal fun importMail(db: DbContext): Int {
    // onError can only pass its exception out through this captured variable. When connect returns
    // null, the recorded error is rethrown, or an IllegalStateException if none was recorded. A
    // refreshed token is written into the current config and saved at once, so later runs use it.
    var connectError: Exception? = null
    val receiver = MailReceiver.connect(
        db.currentConfig.inboundMail!!,
        onTokenRefreshed = { db.currentConfig.inboundMail = it; db.config.save(db.currentConfig) },
        onError = { logger.error("Mail import: connecting failed", it); connectError = it },
    ) ?: throw connectError ?: IllegalStateException("No connection to the mail server")
    var imported = 0
    try {
        val (messages, folder) = receiver.receive()
        try {
            for (message in messages) {
                val pdfs = pdfParts(message)
                if (pdfs.isEmpty()) continue
                val sender = mailImportSenderAddress(message.getHeader("From")?.firstOrNull())
                // count counts only the attachments whose import did not throw; a failed one is
                // logged and skipped. For example, 3 PDFs with one failure add 2 to the total.
                val done = pdfs.count { part ->
                    runCatching { importPdf(db, part, sender) }
                        .onFailure { logger.error("Mail import: attachment ${part.fileName} of ${message.subject} failed", it) }
                        .isSuccess
                }
                imported += done
                // A mail with any failed attachment is not marked deleted and stays in the folder.
                if (done == pdfs.size) receiver.markAsDeleted(message)
            }
        } finally {
            // The flag decides whether closing the folder also expunges the messages marked
            // deleted above; it runs even when a message throws.
            folder.close(receiver.shouldExpungeOnClose())
        }
    } finally {
        receiver.close()
    }
    return imported
}

/**
 * Walks the MIME tree depth first, visiting each body part of a multipart in order. A leaf counts
 * as a PDF by its MIME type or by a file name ending in .pdf in any letter case; every other part
 * yields nothing.
 */
private fun pdfParts(part: Part): List<Part> = when {
    part.isMimeType("multipart/*") -> (part.content as Multipart).let { mp -> (0 until mp.count).flatMap { pdfParts(mp.getBodyPart(it)) } }
    part.isMimeType("application/pdf") || part.fileName?.lowercase()?.endsWith(".pdf") == true -> listOf(part)
    else -> emptyList()
}

private fun importPdf(db: DbContext, part: Part, sender: String?) {
    // The whole attachment is read into memory and Base64-encoded; this one string is stored and
    // also used for hashing, id lookup and text extraction.
    val data = Base64.getEncoder().encodeToString(part.inputStream.use { it.readBytes() })
    // An encoded file name header is MIME-decoded before ensurePdfFileName sees it.
    val fileName = ensurePdfFileName(part.fileName?.let { MimeUtility.decodeText(it) }, null)
    val hostname = db.currentConfig.hostname
    // A document id already embedded in the PDF is reused only when its hostname equals this
    // instance's, ignoring case. An id from another host, no id, or an extraction error gives a
    // new URL under /d/ with 16 random characters.
    val url = runCatching { extractFirstDocumentId(data)?.documentId }.getOrNull()
        ?.takeIf { it.hostname.equals(hostname, ignoreCase = true) }?.fullUrl
        ?: "https://$hostname/d/${generateRandomString(16)}"
    // The file id is the SHA-1 hex of the Base64 content, so the same PDF always gets the same id.
    val file = FileData(data.toSha1HexString(), fileName, "application/pdf", data)
    db.files.save(file)
    // The workflow is the configured default one if any. The full text falls back to an empty
    // string when extraction throws.
    db.documents.save(Document(
        _id = ObjectId().toHexString(),
        name = fileName.removeSuffix(".pdf"),
        attachmentId = file._id,
        url = url,
        workflow = db.currentConfig.workflow?.defaultWorkflowId?.let { db.workflows.findOneById(it) },
        fullText = resolveDocumentFullText(null, runCatching { extractTextFromPdf(data) }.getOrDefault("")),
        created = System.currentTimeMillis(),
    ))
    // The origin is keyed by the document URL and keeps the sender address parsed from the From
    // header.
    db.recordDocumentOrigin(DocumentOrigin(_id = url, instanceHostname = hostname, source = "mail", mailSender = sender))
}
