package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.ui.fileInput
import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.span
import kweb.state.KVar

/**
 * Builds a labelled file picker row; the chosen file goes to SignFileRetrieveAction along with fileObj,
 * filesToAdd and result.
 */
class FileInputRow(private val input: WorkflowInput, private val fileObj : KVar<FileData>, private val filesToAdd : MutableList<FileData>, private val result : KVar<WorkflowInputResult>) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // The label is left empty when no text is found.
        creator.label().text(getForLocale(input.nameTranslations, creator.browser.getSessionLanguage(), input.name) ?: "")
        creator.span().text(getForLocale(input.descriptionTranslations, creator.browser.getSessionLanguage(), input.description) ?: "")
                    creator.fileInput(null, "", false, KVar("")).apply {
                        // The selection is handled by SignFileRetrieveAction, which receives the same
                        // fileObj, filesToAdd and result.
                        onFileSelect(SignFileRetrieveAction(this, fileObj, creator, filesToAdd, result))
                    }
    }
}
