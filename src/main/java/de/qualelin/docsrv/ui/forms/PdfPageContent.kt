/*
 * Builds the preview column for drawing a doctag onto a PDF. When a page image exists, it places
 * the image and a sized canvas in a page div. It then writes an inline script defining
 * displayCanvas, followed by a script tag that loads canvas0815.js and calls displayCanvas on
 * load. displayCanvas starts the Canvas0815 QR placement widget and restores a saved QR rectangle.
 * When a form model exists, it also starts PdfFormEditor, but only after the field list is marked
 * ready. Without an image, it returns a negative message with the preview-unavailable text.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.PdfFormDocument
import de.qualelin.docsrv.i18n
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import de.qualelin.docsrv.gson
import kotlin.text.trimIndent

internal class PdfPageContent(
    private val documentImg: String?,
    private val pdfForm: PdfFormDocument?,
    private val editorRootId: String,
    private val listRoot: DivElement,
    private val previewRoot: DivElement,
    private val doctagImg: String
) : (ElementCreator<DivElement>) -> Element {
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        if (documentImg != null) {
            // Only the first page sizes the canvas. This is null when there is no form or the form
            // has no pages.
            val firstPage = pdfForm?.pages?.firstOrNull()
            val page = creator.div().also { it.addClasses("pdf-form-page") }
            val canvas = page.new(receiver = PdfBackgroundCanvas(documentImg, firstPage))
            // These localized labels go to the editor script unchanged. The page label keeps its
            // {number} placeholder here.
            val labels = mapOf(
                "pdf" to creator.i18n("ui.forms.documentForms.drawDoctagForm.inlineMode", "Im PDF"),
                "list" to creator.i18n("ui.forms.documentForms.drawDoctagForm.fieldListMode", "Feldliste"),
                "inputMode" to creator.i18n("ui.forms.documentForms.drawDoctagForm.inputMode", "Eingabeansicht"),
                "page" to creator.i18n("ui.forms.documentForms.drawDoctagForm.pageLabel", "Seite {number}"),
                "unavailable" to creator.i18n("ui.forms.documentForms.drawDoctagForm.inlineUnavailable", "Direkte Eingabe ist bei diesem PDF nicht verfuegbar.")
            )
            // This JSON is pasted straight into the script as a JavaScript object literal. With a
            // null pdfForm, options.model ends up falsy, so the editor branch is skipped.
            val editorOptionsJson = gson.toJson(
                mapOf(
                    "rootId" to editorRootId,
                    "canvasId" to canvas.id,
                    "listId" to listRoot.id,
                    "previewId" to previewRoot.id,
                    "model" to pdfForm,
                    "labels" to labels
                )
            )
            // The widget gets a blank, same-sized canvas as its background image, so the visible
            // page comes from the img element. A stored rectangle that fails to parse or apply
            // only logs a warning. startEditor returns early if the root is gone, detached or
            // already holds __pdfFormEditor. It retries every 25 ms until the list carries
            // data-pdf-form-ready="true". pdf_form_editor.js is appended only when
            // window.PdfFormEditor is missing.
            creator.element("script").text("""
            function displayCanvas() {
                                const qrCanvasRectStorageKey = 'docsrv.doctag.qrCanvasRect.v1';
                                const canvas = document.getElementById('${canvas.id}');
                                const background = document.createElement('canvas');
                                background.width = canvas.width;
                                background.height = canvas.height;
                                window.canvas0815 = new Canvas0815({
                                    'canvasElementId': '${canvas.id}',
                                    'backgroundImageSrc': background.toDataURL('image/png'),
                                    'qrCodeImageSrc': '$doctagImg',
                                    'debug': false});
                                try {
                                    const savedRectRaw = localStorage.getItem(qrCanvasRectStorageKey);
                                    if (savedRectRaw) {
                                        const savedRect = JSON.parse(savedRectRaw);
                                        window.canvas0815.setQrCodeCanvasRect(savedRect);
                                    }
                                } catch (err) {
                                    console.warn('Failed to restore QR canvas rect', err);
                                }
                                const options = $editorOptionsJson;
                                if (options.model) {
                                    const startEditor = function() {
                                        const root = document.getElementById(options.rootId);
                                        if (!root || !root.isConnected || root.__pdfFormEditor) return;
                                        const list = document.getElementById(options.listId);
                                        if (!list || list.getAttribute('data-pdf-form-ready') !== 'true') {
                                            setTimeout(startEditor, 25);
                                            return;
                                        }
                                        new PdfFormEditor(options);
                                    };
                                    if (window.PdfFormEditor) {
                                        startEditor();
                                    } else {
                                        const script = document.createElement('script');
                                        script.src = '/ressources/pdf_form_editor.js?v=1';
                                        script.onload = startEditor;
                                        document.head.appendChild(script);
                                    }
                                }
            }
        """.trimIndent())
            // The inline script above must come first, so that displayCanvas exists when this
            // loader's onload fires.
            return creator.element(
                "script",
                mapOf(
                    "src" to "/ressources/canvas0815.js",
                    "onload" to "displayCanvas()"
                )
            )
        } else {
            // Reached when no page image was produced.
            return creator.div(fomantic.ui.negative.message).new(receiver = PreviewUnavailableCreator)
        }
    }

}
