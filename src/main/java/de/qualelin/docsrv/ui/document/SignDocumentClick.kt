/*
 * Returns a click handler that reloads the document by id and opens the signing modal for it,
 * using the passed-in copy when the database no longer has it.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.ui.modals.signDocumentModal
import kweb.DivElement
import kweb.ElementCreator
import kweb.html.events.MouseEvent

fun SignDocumentClick(
    creator: ElementCreator<DivElement>,
    document: Document,
): (MouseEvent) -> Unit = {
    val currentDoc = creator.db().documents.findOneById(document._id!!) ?: document
    signDocumentModal(creator, currentDoc).open()
}
