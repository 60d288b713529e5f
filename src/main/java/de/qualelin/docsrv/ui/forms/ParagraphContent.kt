/*
 * Renders a workflow input as a label followed by a read-only paragraph and returns the paragraph
 * element; a null name or description becomes empty text.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInput

import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.label
import kweb.p

class ParagraphContent(private val input: WorkflowInput) : (ElementCreator<DivElement>) -> Element {
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        creator.label().text(input.name ?: "")
        return creator.p().text(input.description ?: "")
    }

}
