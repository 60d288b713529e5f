/*
 * Renders a labelled file picker for one workflow input inside a div. When the user selects a
 * file, the file is retrieved and passed to a SignFileUploadListener, which also gets the shared
 * file state, the list of pending files and the result.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.ui.fileInput

import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

class FileInputContent(private val input: WorkflowInput,
                       private val fileObj: KVar<FileData>,
                       private val filesToAdd: MutableList<FileData>,
                       private val result: KVar<WorkflowInputResult>) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // A null name or description shows as empty text instead of failing.
        creator.label().text(input.name ?: "")
        creator.span().text(input.description ?: "")
        val fileField = creator.fileInput(null, "", false, KVar(""))
        fileField.onFileSelect {
            // Each selection creates a new listener, but every listener shares the same fileObj,
            // filesToAdd and result, so repeated selections all write to the same targets.
            fileField.retrieveFile(SignFileUploadListener(fileObj, creator, filesToAdd, result))
        }
    }
}
