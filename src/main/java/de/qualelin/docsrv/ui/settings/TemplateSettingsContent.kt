/*
 * The template settings content draws the upload error, then one segment per stored template and
 * the upload field. The whole list, the upload field included, is rebuilt whenever templates
 * changes. Rename, delete and upload are done by handler objects that receive the shared templates
 * and uploadError KVars.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.ui.fileInput
import de.qualelin.docsrv.ui.formInput
import kweb.ElementCreator
import kweb.button
import kweb.div
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

/**
 * The stored templates, each with rename and delete, the upload of a new PDF template and the
 * upload/rename error; the list is drawn again whenever [templates] changes.
 */
fun ElementCreator<*>.templateSettingsContent(
    uploadError: KVar<String?>,
    templates: KVar<List<PdfTemplate>>,
    currentUser: String,
    settingsCreator: ElementCreator<*>
) {
    render(uploadError) { msg -> if (msg != null) div(fomantic.ui.visible.error.message).text(msg) }
    render(templates) { list ->
        if (list.isEmpty()) p().text(i18n("ui.settings.templates.empty", "Es sind noch keine Vorlagen gespeichert."))
        list.forEach { tpl ->
            div(fomantic.ui.segment).new {
                div(fomantic.ui.header).text(tpl.fileName)
                // Each redraw creates a fresh rename value that starts at the template's current
                // name, so unsaved edits are lost on redraw.
                val renameValue = KVar(tpl.fileName)
                div(fomantic.ui.action.input).new {
                    formInput(null, i18n("ui.settings.templates.newName", "Neuer Name"), false, renameValue)
                    button(fomantic.ui.button).text(i18n("ui.settings.templates.rename", "Umbenennen"))
                        .on.click(RenameTemplateHandler(renameValue, uploadError, settingsCreator, this, tpl, templates))
                    button(fomantic.ui.red.button).text(i18n("ui.settings.templates.delete", "Löschen"))
                        .on.click(DeleteTemplateHandler(this, tpl, templates))
                }
            }
        }
        div(fomantic.ui.form).new {
            div(fomantic.field).new {
                // The file input is bound to a throwaway KVar. Only the file that onFileSelect
                // retrieves is passed on, to UploadTemplateHandler.
                val file = fileInput(i18n("ui.settings.templates.upload", "PDF-Vorlage hochladen"), "", false, KVar(""), "application/pdf")
                file.onFileSelect { file.retrieveFile(UploadTemplateHandler(uploadError, currentUser, this, templates, settingsCreator)) }
            }
        }
    }
}
