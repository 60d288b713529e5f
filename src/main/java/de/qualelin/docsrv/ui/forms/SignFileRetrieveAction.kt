/*
 * Handles a file uploaded for a sign form. Once the file field delivers its content, the data URL
 * is split into content type and base64 payload. The record is then saved, appended to filesToAdd
 * for the caller, and its id is linked to the input's result.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.ui.FileFormInput
import de.qualelin.lib.toSha1HexString
import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

internal class SignFileRetrieveAction(
    private val fileField: FileFormInput,
    private val fileObj: KVar<FileData>,
    private val creator: ElementCreator<DivElement>,
    private val filesToAdd: MutableList<FileData>,
    private val result: KVar<WorkflowInputResult>
) : () -> Unit {
    override fun invoke() {
        fileField.retrieveFile { fd ->

            // Data URL: "data:<content type>;base64,<data>"
            val (contentType, data) = fd.base64Content.removePrefix("data:")
                .split(";base64,")
            // The id is the SHA-1 hex of the base64 payload, so identical content always yields
            // the same id.
            fileObj.value._id = data.toSha1HexString()
            fileObj.value.name = fd.fileName
            fileObj.value.base64Content = data
            fileObj.value.contentType = contentType
            db(creator).files.save(fileObj.value)

            // Remember the file and link it to the input result
            filesToAdd.add(fileObj.value)
            // The result stores only the id, and the file data stays in the files collection.
            result.value.fileId = fileObj.value._id
        }
    }

}
