/*
 * Renames a stored PDF template when clicked. The trimmed text from the shared rename input is
 * checked first, and a blank name puts a localized message into the shared error state. Otherwise
 * the error is cleared, the template is saved under the new name, and the full template list is
 * reloaded into the shared KVar.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.save
import kweb.DivElement
import kweb.ElementCreator
import kweb.html.events.MouseEvent
import kweb.state.KVar

/**
 * Handler for renaming an existing PDF template.
 */
internal class RenameTemplateHandler(
    private val renameValue: KVar<String>,
    private val uploadError: KVar<String?>,
    private val settingsCreator: ElementCreator<*>,
    private val divCreator: ElementCreator<DivElement>,
    private val tpl: PdfTemplate,
    private val templates: KVar<List<PdfTemplate>>
) : (MouseEvent) -> Unit {
    /**
     * Renames a selected template and refreshes the current template list.
     */
    override fun invoke(event: MouseEvent) {
        // Trimming turns "  Rechnung " into "Rechnung", so an input of only spaces becomes empty
        // and is rejected below.
        val newName = renameValue.value.trim()
        if (newName.isBlank()) {
            uploadError.value = settingsCreator.i18n("ui.settings.templates.renameEmptyError", "Der Vorlagenname darf nicht leer sein.")
            return
        }
        uploadError.value = null
        // The copy keeps every other field of tpl, including _id, and changes only fileName.
        divCreator.db().pdfTemplates.save(tpl.copy(fileName = newName))
        templates.value = divCreator.db().pdfTemplates.find().toList()
    }
}
