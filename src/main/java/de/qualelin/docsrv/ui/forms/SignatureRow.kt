/*
 * Builds a horizontal flex row for a signature pad. The row holds a trash-icon button that clears
 * the pad, followed by a small grey hint text.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.docsrv.i18nText

import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.button
import kweb.i
import kweb.new
import kweb.span
import kweb.plugins.fomanticUI.fomantic

class SignatureRow(private val sigPad: SignatureElement) : (ElementCreator<DivElement>) -> Element {
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        val buttonBar = creator.div()
        buttonBar.setAttributeRaw("style", "display: flex; align-items: center; gap: 1em;")
        // The block's last expression, the hint span chain, becomes the returned Element instead
        // of buttonBar.
        return buttonBar.new {
            val trashcan = button(fomantic.ui.icon.basic.button)
            trashcan.new {
                i(fomantic.icon.trash)
            }
            // The handler captures sigPad, so each click clears only the pad this row was built
            // for.
            trashcan.on.click {
                sigPad.clear()
            }
            span().setAttributeRaw("style", "color: #999; font-size: 0.9em;").i18nText("ui.forms.documentForms.drawHere", "hier zeichnen")
        }
    }
}
