/*
 * Builds the document list page: an add button that opens a modal holding the add form, then every
 * stored document, newest first by created time, each linking to its own page. When the form
 * saves, storeNewDocument writes the file, then the document pointing at that file, records an
 * origin if the document has a url, closes the modal and navigates to the new document.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentOrigin
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.forms.documentAddForm
import de.qualelin.docsrv.ui.navigateTo
import de.qualelin.lib.toSha1HexString
import java.time.Instant
import kweb.ElementCreator
import kweb.a
import kweb.button
import kweb.div
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import org.bson.types.ObjectId
import org.litote.kmongo.descending

/** The instance's documents, newest first, and the button that adds one. */
fun ElementCreator<*>.handleDocumentList() {
    button(fomantic.ui.primary.button).text(i18n("ui.document.documentList.add", "Dokument hinzufügen")).on.click {
        ModalView(this) { modal ->
            div(fomantic.header).text(i18n("ui.document.documentList.addTitle", "Dokument hinzufügen"))
            div(fomantic.content).new {
                documentAddForm(Document()) { file, document -> storeNewDocument(file, document, modal) }
            }
        }.open()
    }
    // The whole collection is loaded in one query and sorted on created, largest timestamp first.
    val documents = db().documents.find().sort(descending(Document::created)).toList()
    // The message is only added above the list; the list container below is still created, empty.
    if (documents.isEmpty()) {
        p().text(i18n("ui.document.documentList.empty", "Noch keine Dokumente vorhanden."))
    }
    div(fomantic.ui.divided.relaxed.list).new {
        documents.forEach { document ->
            div(fomantic.item).new {
                // The label falls back to the id, then to an empty string; preventDefault = false
                // lets the browser follow the href itself.
                a(fomantic.header, href = "/documents/${document._id}", preventDefault = false).text(document.name ?: document._id ?: "")
                div(fomantic.description).text(document.created?.let { dateFormat.format(Instant.ofEpochMilli(it)) } ?: "")
            }
        }
    }
}

/** Stores the file and the document, records its origin, closes the modal and opens the new document. */
private fun ElementCreator<*>.storeNewDocument(file: FileData, document: Document, modal: ModalView) {
    val db = db()
    // The id follows the stored content, which now carries the doctag.
    file._id = file.base64Content?.toSha1HexString()
    db.files.save(file)
    // An id already set on the document is kept; otherwise a fresh ObjectId hex string is used.
    document._id = document._id ?: ObjectId().toHexString()
    // The link is the content hash, so two uploads of identical content point at the same file id.
    document.attachmentId = file._id
    document.created = System.currentTimeMillis()
    db.documents.save(document)
    val user = getAuthenticatedUser(browser)
    // An origin is recorded only when the document has a url; the uploader's name joins first and
    // last name and is blank without a logged-in user.
    document.url?.let { url ->
        db.recordDocumentOrigin(DocumentOrigin(url, db.currentConfig.hostname, "upload", user?._id,
            listOfNotNull(user?.firstName, user?.lastName).joinToString(" ").trim()))
    }
    // The modal is closed before navigating away to the new document's page.
    modal.close()
    browser.navigateTo("/documents/${document._id}")
}
