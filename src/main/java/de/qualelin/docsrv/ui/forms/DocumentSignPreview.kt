package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getBase64AsDataUrl
import de.qualelin.docsrv.gson
import de.qualelin.docsrv.model.CanvasPlacementRect
import kotlinx.serialization.json.JsonPrimitive
import kweb.DivElement
import kweb.ElementCreator
import kweb.canvas

/**
 * The page image with the movable element over it (Canvas0815 from canvas0815.js), the elements of earlier steps
 * fixed beneath, and the rectangle restored from [initialCanvasRect] or else from localStorage under
 * [canvasStorageKey], where every move is kept.
 */
private class PlacementPreview(
    private val options: Map<String, Any?>,
    private val initialCanvasRect: CanvasPlacementRect?,
    private val canvasStorageKey: String,
) : (ElementCreator<DivElement>) -> Unit {
    override fun invoke(creator: ElementCreator<DivElement>) {
        // 594 x 840 like the box around it (A4 portrait)
        val canvas = creator.canvas(mapOf("style" to JsonPrimitive("position: absolute; top: 0; left: 0; width: 100%; height: 100%;")), 594, 840)
        creator.browser.callJsFunction(
            """
            const options = JSON.parse({});
            const initialRect = JSON.parse({});
            const storageKey = {};
            options.canvasElementId = {};
            options.onChange = function(rect) {
                try { localStorage.setItem(storageKey, JSON.stringify(rect)); } catch (e) { console.warn('Failed to keep placement', e); }
            };
            const start = function() {
                if (!document.getElementById(options.canvasElementId)) return;
                window.canvas0815 = new Canvas0815(options);
                let rect = initialRect;
                if (!rect) {
                    try { rect = JSON.parse(localStorage.getItem(storageKey) || 'null'); } catch (e) { rect = null; }
                }
                if (rect) window.canvas0815.setQrCodeCanvasRect(rect);
            };
            if (window.Canvas0815) {
                start();
            } else {
                const script = document.createElement('script');
                script.src = '/ressources/canvas0815.js';
                script.onload = start;
                document.head.appendChild(script);
            }
            """.trimIndent(),
            JsonPrimitive(gson.toJson(options)), JsonPrimitive(gson.toJson(initialCanvasRect)),
            JsonPrimitive(canvasStorageKey), JsonPrimitive(canvas.id),
        )
    }
}

private fun placementOptions(documentImg: String, staticOverlays: List<CanvasPreviewOverlay>) =
    mapOf("backgroundImageSrc" to documentImg, "staticOverlays" to staticOverlays, "debug" to false)

/** A sketch (Base64 PNG [signImg]) to place on the page. */
internal fun sketchElementPreview(
    initialCanvasRect: CanvasPlacementRect?,
    staticOverlays: List<CanvasPreviewOverlay>,
    canvasStorageKey: String,
    documentImg: String,
    signImg: String,
): (ElementCreator<DivElement>) -> Unit = PlacementPreview(
    placementOptions(documentImg, staticOverlays) + ("qrCodeImageSrc" to getBase64AsDataUrl(signImg)), initialCanvasRect, canvasStorageKey
)

/** A signature (image URL [signImgSrc], footer included) to place on the page. */
internal fun signElementPreview(
    initialCanvasRect: CanvasPlacementRect?,
    staticOverlays: List<CanvasPreviewOverlay>,
    canvasStorageKey: String,
    documentImg: String,
    signImgSrc: String,
): (ElementCreator<DivElement>) -> Unit = PlacementPreview(
    placementOptions(documentImg, staticOverlays) + ("qrCodeImageSrc" to signImgSrc), initialCanvasRect, canvasStorageKey
)

/** A text with its footer ([textOverlayPayloadJson]: {text, footerText}) to place on the page. */
internal fun textPlacementPreview(
    initialCanvasRect: CanvasPlacementRect?,
    staticOverlays: List<CanvasPreviewOverlay>,
    canvasStorageKey: String,
    documentImg: String,
    textOverlayPayloadJson: String,
): (ElementCreator<DivElement>) -> Unit = PlacementPreview(
    placementOptions(documentImg, staticOverlays) + ("textOverlay" to gson.fromJson(textOverlayPayloadJson, Map::class.java)),
    initialCanvasRect, canvasStorageKey
)
