/*
 * Renders a document's PDF to an image and publishes it together with its data URL. It prefers the
 * stored attachment and falls back to fileObj when the lookup finds nothing.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.renderPdfAsImage
import kweb.ElementCreator
import kweb.state.KVar
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.loadDocumentImage(
    creator: ElementCreator<*>,
    document: KVar<Document>,
    fileObj: KVar<FileData>,
    documentImageData: KVar<Pair<FileData, String>?>
) {
    val latestFile = creator.db().files.findOneById(document.value.attachmentId!!) ?: fileObj.value
    val img = latestFile.base64Content!!.renderPdfAsImage()
    val imgUrl = asDataUrlImage(img)
    // Setting the pair in a single write lets observers see the file and its image change
    // together.
    documentImageData.value = Pair(latestFile, imgUrl)
}
