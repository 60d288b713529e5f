/*
 * Renders parts of a document's detail view. listItem gives each part an icon, a localized header
 * and a description. The items show the id, the file link, the origin, the creation date and the
 * actions. DocumentActionsItem depends on a state kept by its caller: 0 shows Delete, and
 * CONFIRM_DELETE shows a confirm and a cancel button. SignatureStatusHeader maps a three-way
 * validation result to text, and DocumentActionsColumn holds the PDF and doctag links.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentOrigin
import de.qualelin.docsrv.model.getAuthenticatedUser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kweb.Element
import kweb.ElementCreator
import kweb.a
import kweb.button
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar
import kweb.state.render

/**
 * Uses the server's default time zone; with UTC as the zone, epoch 0 formats as "01.01.1970
 * 00:00".
 */
internal val dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())

/** A list item's icon, header and description. */
private fun ElementCreator<*>.listItem(icon: String, header: String, content: ElementCreator<*>.() -> Unit) {
    // The icon string holds Fomantic icon classes, so "file pdf outline" becomes the class "file
    // pdf outline icon".
    element("i", mapOf("class" to "$icon icon"))
    div(fomantic.content).new {
        div(fomantic.header).text(header)
        div(fomantic.description).new { content() }
    }
}

fun ElementCreator<*>.DocumentIdItem(document: Document) =
    listItem("hashtag", i18n("ui.document.documentView.idLabel", "Dokument-ID")) {
        // A document without an id shows an empty span.
        span().text(document._id ?: "")
    }

/** The document's name, linked to its PDF. */
fun ElementCreator<*>.DocumentFileItem(document: Document) =
    listItem("file pdf outline", i18n("ui.document.documentView.fileLabel", "Datei")) {
        // The link opens in a new tab; its label falls back to the attachment id, then to an empty
        // string.
        a(href = "/files/${document.attachmentId}", preventDefault = false).apply { setAttributeRaw("target", "_blank") }
            .text(document.name ?: document.attachmentId ?: "")
    }

/** Where the document came from: the source and the uploading user's name or the mail sender. */
fun ElementCreator<*>.OriginItem(origin: DocumentOrigin, displayNameTitle: String, originTitle: String) =
    listItem(if (origin.source == "mail") "envelope outline" else "upload", i18n("ui.document.documentView.originLabel", "Herkunft")) {
        // Every source other than "mail" is shown as an upload; originTitle is shown as a tooltip.
        span().apply { setAttributeRaw("title", originTitle) }.text(
            if (origin.source == "mail") i18n("ui.document.documentView.originMail", "E-Mail-Import")
            else i18n("ui.document.documentView.originUpload", "Hochgeladen")
        )
        // A non-blank user name wins over the mail sender; a blank name counts as absent, and with
        // neither there is no second line.
        val name = origin.userName?.takeIf { it.isNotBlank() }
        when {
            name != null -> div().text(name)
            origin.mailSender != null -> div().apply { setAttributeRaw("title", displayNameTitle) }.text(origin.mailSender)
        }
    }

fun ElementCreator<*>.DocumentDateItem(document: Document) =
    listItem("calendar outline", i18n("ui.document.documentView.createdLabel", "Erstellt")) {
        // A missing creation time shows an empty span.
        span().text(document.created?.let { dateFormat.format(Instant.ofEpochMilli(it)) } ?: "")
    }

/**
 * The confirm state; 0 is the normal state, which the cancel button restores.
 */
private const val CONFIRM_DELETE = 1

/**
 * Sign and, for signed-in users, delete (state [CONFIRM_DELETE] asks first). A blocked delete shows the message
 * that DeleteDocumentAction throws.
 */
fun ElementCreator<*>.DocumentActionsItem(document: Document, setState: (Int) -> Unit, state: Int) =
    listItem("edit outline", i18n("ui.document.documentView.actionsLabel", "Aktionen")) {
        // The delete error lives only for this rendering of the item, so a state change that
        // re-renders it clears the message.
        val deleteError = KVar<String?>(null)
        div().new {
            button(fomantic.ui.primary.button).text(i18n("ui.document.documentView.sign", "Signieren"))
                .on.click(SignDocumentClick(this, document))
            // Everyone sees Sign; only signed-in users get the delete buttons.
            if (getAuthenticatedUser(browser) != null) {
                val blockedMessage = i18n("ui.document.documentView.deleteBlocked", "Signierte Dokumente können nicht gelöscht werden.")
                if (state == CONFIRM_DELETE) {
                    button(fomantic.ui.red.button).text(i18n("ui.document.documentView.deleteConfirm", "Wirklich löschen"))
                        .on.click {
                            try {
                                // Only an IllegalStateException is caught and shown under the
                                // buttons; any other exception from the delete passes on.
                                DeleteDocumentAction(this, document, blockedMessage)()
                            } catch (e: IllegalStateException) {
                                deleteError.value = e.message
                            }
                        }
                    button(fomantic.ui.button).text(i18n("ui.document.documentView.deleteCancel", "Abbrechen")).on.click { setState(0) }
                } else {
                    button(fomantic.ui.basic.red.button).text(i18n("ui.document.documentView.delete", "Löschen"))
                        .on.click { setState(CONFIRM_DELETE) }
                }
            }
        }
        // The inline display: block makes the message show even inside containers where Fomantic
        // hides messages by default.
        render(deleteError) { message -> if (message != null) div(fomantic.ui.negative.message).apply { setAttributeRaw("style", "display: block;") }.text(message) }
    }

/** The item that DocumentInfoColumns renders the signature status into. */
val SignatureValidityLabel: ElementCreator<Element>.() -> Element = { div(fomantic.ui.item) }

/**
 * A null result means validation is still running.
 */
fun ElementCreator<*>.SignatureStatusHeader(validationResult: Boolean?) {
    span().text(
        when (validationResult) {
            true -> i18n("ui.document.documentView.signaturesValid", "Signaturen gültig")
            false -> i18n("ui.document.documentView.signaturesInvalid", "Signatur ungültig")
            null -> i18n("ui.document.documentView.signaturesChecking", "Signaturen werden geprüft …")
        }
    )
}

/** The PDF to open and the doctag link. */
fun ElementCreator<*>.DocumentActionsColumn(document: Document) {
    // The PDF opens in a new tab. The doctag link appears only when the document has a URL, and it
    // opens in the same tab.
    div(fomantic.ui.vertical.fluid.buttons).new {
        a(fomantic.ui.button, href = "/files/${document.attachmentId}", preventDefault = false)
            .apply { setAttributeRaw("target", "_blank") }.text(i18n("ui.document.documentView.openPdf", "PDF öffnen"))
        document.url?.let { url ->
            a(fomantic.ui.basic.button, href = url, preventDefault = false).text(i18n("ui.document.documentView.doctagLink", "Doctag-Link"))
        }
    }
}
