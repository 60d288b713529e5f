/*
 * Builds the delete handler for a document view. The returned lambda re-reads the document,
 * refuses deletion once it carries signatures, then removes its stored files, the document record
 * and its origin entry before navigating to the document list.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.deleteOneById
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.ui.navigateTo
import kweb.DivElement
import kweb.ElementCreator

fun DeleteDocumentAction(
    creator: ElementCreator<DivElement>,
    document: Document,
    deleteBlockedMessage: String,
) = {
    val currentDoc = creator.db().documents.findOneById(document._id!!)
    if (currentDoc != null) {
        // The check runs on the freshly loaded copy, so a signature added after the page rendered
        // still blocks deletion.
        if (!currentDoc.signatures.isNullOrEmpty()) {
            throw IllegalStateException(deleteBlockedMessage)
        }

        val attachedFiles = currentDoc.signatures?.flatMap { sig ->
            sig.inputs?.mapNotNull { it.fileId } ?: emptyList()
        }

        creator.db().files.deleteOneById(currentDoc.attachmentId!!)

        attachedFiles?.forEach { creator.db().files.deleteOneById(it) }

        creator.db().documents.deleteOneById(currentDoc._id!!)
        currentDoc.url?.let { creator.db().documentOrigins.deleteOneById(it) }

        creator.browser.navigateTo("/documents")
    }
}
