/*
 * Builds the header shown when a doctag is found: a translated title, then a paragraph with the
 * document URL.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar

class DocumentAddFoundDoctagHeader(
    private val document: KVar<Document>,
) : (ElementCreator<DivElement>) -> Element {
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        creator.div(fomantic.header).i18nText("ui.forms.documentForms.documentAddForm.foundDoctag", "Doctag erkannt")
        // Returns the URL paragraph, not the title. It can wrap anywhere, and it is left blank
        // when url is null.
        return creator.p().apply {
            setAttributeRaw("style", "overflow-wrap: anywhere;")
        }.text(document.value.url ?: "")
    }
}
