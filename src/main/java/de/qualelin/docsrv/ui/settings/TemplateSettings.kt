package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.db
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

/**
 * Handles the template settings route and composes the settings panel.
 *
 * @receiver The element creator used to render the settings content.
 * @param currentUser The current user, recorded as creator of uploaded templates.
 */
fun ElementCreator<*>.handleTemplateSettings(currentUser: String) {
    // Loaded once when the panel is built; each handler replaces this list after a change.
    val templates: KVar<List<PdfTemplate>> =
        KVar(db().pdfTemplates.find().toList())
    // Null means no error is shown; the upload and rename handlers both write here.
    val uploadError = KVar<String?>(null)

    div(fomantic.ui.segment).new {
        // The outer creator is passed on for i18n message lookups.
        templateSettingsContent(
            uploadError = uploadError,
            templates = templates,
            currentUser = currentUser,
            settingsCreator = this@handleTemplateSettings
        )
    }
}
