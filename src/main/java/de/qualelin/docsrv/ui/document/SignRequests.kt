/*
 * Renders every stored document sign request as an unordered list of their toString texts, newest
 * timestamp first, with both loading and rendering wrapped in authRequired.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.DocumentSignRequest
import de.qualelin.docsrv.model.authRequired
import de.qualelin.docsrv.model.db
import kweb.ElementCreator
import kweb.li
import kweb.new
import kweb.ul
import org.litote.kmongo.descending

// Newest sign requests first
private fun ElementCreator<*>.loadDocumentSignRequests(): List<DocumentSignRequest> =
    db().signRequests.find().sort(descending(DocumentSignRequest::timestamp)).toList()

fun ElementCreator<*>.handleSignRequestList() {
    authRequired {
        val signRequests = loadDocumentSignRequests()
        ul().new {
            // With no stored requests the ul is still created but stays empty.
            signRequests.forEach { signRequest ->
                li().text(signRequest.toString())
            }
        }
    }
}
