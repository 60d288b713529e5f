/*
 * Renders a workflow input's label and description text, looked up with getForLocale for the
 * browser's session language, with the plain name and description passed as its last argument.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.getSessionLanguage
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.label
import kweb.p

class SignatureDescriptionRow(private val input: WorkflowInput) : (ElementCreator<DivElement>) -> Element {

    override fun invoke(creator: ElementCreator<DivElement>): Element {
        creator.label().text(getForLocale(input.nameTranslations, creator.browser.getSessionLanguage(), input.name) ?: "")
        // Only the paragraph is returned, while the label stays in the creator. A null lookup
        // renders as empty text.
        return creator.p().text(getForLocale(input.descriptionTranslations, creator.browser.getSessionLanguage(), input.description) ?: "")
    }
}
