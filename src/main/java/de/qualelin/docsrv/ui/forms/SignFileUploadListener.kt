/*
 * Handles a finished upload in four steps: it parses the upload's data URL, fills the shared file
 * object, saves it to the files collection, and links it to the input result through the file id.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.ui.FileUpload
import de.qualelin.lib.toSha1HexString
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

internal class SignFileUploadListener(
    private val fileObj: KVar<FileData>,
    private val creator: ElementCreator<DivElement>,
    private val filesToAdd: MutableList<FileData>,
    private val result: KVar<WorkflowInputResult>
) :
    (FileUpload) -> Unit {
    override fun invoke(fd: FileUpload) {
        // Expects data:<type>;base64,<payload>; without the marker the split yields one part and
        // the destructuring throws.
        val (contentType, validBase64Content) = fd.base64Content.removePrefix("data:").split(";base64,")
        // Hashing the payload gives identical uploads the same id.
        fileObj.value._id = validBase64Content.toSha1HexString()
        fileObj.value.name = fd.fileName
        fileObj.value.base64Content = validBase64Content
        fileObj.value.contentType = contentType
        creator.db().files.save(fileObj.value)
        filesToAdd.add(fileObj.value)
        result.value.fileId = fileObj.value._id

    }
}
