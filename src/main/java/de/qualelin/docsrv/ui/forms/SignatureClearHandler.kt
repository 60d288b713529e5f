/*
 * Click handler that ignores the mouse event and clears the wrapped signature pad.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.ui.SignatureElement
import kweb.html.events.MouseEvent

class SignatureClearHandler(private val sigPad: SignatureElement) : (MouseEvent) -> Unit {
    override fun invoke(event: MouseEvent) {
        sigPad.clear()
    }
}
