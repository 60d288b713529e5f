/*
 * Builds a basic icon button showing the trash icon, whose click clears the given signature pad.
 * The button is returned so the caller can place or adjust it.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.ButtonElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.button
import kweb.new
import kweb.plugins.fomanticUI.fomantic

class SignatureButton(private val sigPad: SignatureElement) : (ElementCreator<DivElement>) -> ButtonElement {
    override fun invoke(creator: ElementCreator<DivElement>): ButtonElement {
        return creator.button(fomantic.ui.icon.basic.button).apply { this.new(TrashIcon); this.on.click(SignatureClearHandler(sigPad)) }

    }

}
