/*
 * Serves the HTTP routes that hand out stored documents and files outside a Kweb page. Each
 * request picks its instance database from the request's host. A doctag code is looked up by the
 * stored url of a document. Both routes end in respondFile, which decodes a FileData's Base64
 * content and sends the bytes.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.findOneById
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.host
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.util.pipeline.PipelineContext
import java.util.Base64
import org.litote.kmongo.eq

/**
 * The doctag link /d/{code}: opens the page of the document whose url it is. The DIRECT_PDF form
 * (the code ending in .pdf) answers with the document's PDF.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.handleDoctag() {
    val code = context.parameters["code"].orEmpty()
    val db = db(context.request.host())
    val doctag = DocumentId(db.currentConfig.hostname, code.removeSuffix(".pdf")).fullUrl
    val document = db.documents.findOne(Document::url eq doctag)
    if (document == null) {
        context.respond(HttpStatusCode.NotFound)
    } else if (code.endsWith(".pdf")) {
        // The PDF is the FileData named by attachmentId; a document without one, or with a missing
        // file, ends in 404 inside respondFile.
        respondFile(document.attachmentId?.let { db.files.findOneById(it) })
    } else {
        // The plain form goes to the Kweb document page, which Main routes without authRequired.
        context.respondRedirect("/documents/${document._id}")
    }
}

/** /files/{id}: a stored file with its content type. */
suspend fun PipelineContext<Unit, ApplicationCall>.handleFile() {
    // A missing id parameter or unknown file id reaches respondFile as null and gives 404.
    respondFile(context.parameters["id"]?.let { db(context.request.host()).files.findOneById(it) })
}

/**
 * Gives 404 both for a null file and for a file without content.
 */
private suspend fun PipelineContext<Unit, ApplicationCall>.respondFile(file: FileData?) {
    val content = file?.base64Content
    if (content == null) {
        context.respond(HttpStatusCode.NotFound)
        return
    }
    // A null or blank content type falls back to application/octet-stream.
    context.respondBytes(
        Base64.getDecoder().decode(content),
        file.contentType?.takeIf { it.isNotBlank() }?.let(ContentType::parse) ?: ContentType.Application.OctetStream
    )
}
