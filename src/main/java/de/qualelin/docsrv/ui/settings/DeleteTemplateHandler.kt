package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.db
import kweb.DivElement
import kweb.ElementCreator
import kweb.html.events.MouseEvent
import kweb.state.KVar
import org.litote.kmongo.eq

/**
 * Handler for deleting a PDF template.
 */
internal class DeleteTemplateHandler(
    private val divCreator: ElementCreator<DivElement>,
    private val tpl: PdfTemplate,
    private val templates: KVar<List<PdfTemplate>>
) : (MouseEvent) -> Unit {
    /**
     * Deletes a selected template and refreshes the current template list.
     */
    override fun invoke(event: MouseEvent) {
        // Matches on _id only, so a template renamed since the list was built is still deleted.
        divCreator.db().pdfTemplates.deleteOne(PdfTemplate::_id eq tpl._id)
        // If nothing matched, the reloaded list is simply unchanged.
        templates.value = divCreator.db().pdfTemplates.find().toList()
    }
}
