/*
 * Builds the header and paragraph that explain the PDF preview could not be loaded, using
 * localized text with English defaults.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import kweb.ElementCreator
import kweb.div
import kweb.p
import kweb.plugins.fomanticUI.fomantic

internal val PreviewUnavailableCreator = { creator: ElementCreator<*> ->
    creator.div(fomantic.header).text(
        creator.i18n(
            "ui.forms.documentForms.drawDoctagForm.previewUnavailableTitle",
            "Preview not available"
        )
    )
    creator.p().text(
        creator.i18n(
            "ui.forms.documentForms.drawDoctagForm.previewUnavailable",
            "The PDF preview could not be loaded. Please check the file and try again."
        )
    )
}
