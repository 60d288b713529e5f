/*
 * Renders the document page image and returns a canvas laid over it, sized from the first form
 * page when one is known.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.PdfFormPage
import kweb.CanvasElement
import kweb.DivElement
import kweb.ElementCreator
import kweb.canvas
import kweb.img

internal class PdfBackgroundCanvas(
    private val documentImg: String?,
    private val firstPage: PdfFormPage?
) : (ElementCreator<DivElement>) -> CanvasElement {
    override fun invoke(creator: ElementCreator<DivElement>): CanvasElement {
        creator.img(documentImg).also { image ->
            image.addClasses("pdf-form-background")
            image.setAttributeRaw("alt", "")
            // Turning off native dragging keeps the browser from dragging the image while the user
            // works on the canvas above it.
            image.setAttributeRaw("draggable", "false")
        }
        // If firstPage, or its width or height, is null, that side falls back to 594 or 840.
        // Fractional sizes are truncated by toInt.
        return creator.canvas(
            firstPage?.width?.toInt() ?: 594,
            firstPage?.height?.toInt() ?: 840
        )
    }
}
