/*
 * Places a signature_pad drawing canvas on a page and drives it through JavaScript.
 * inputSignatureElement creates the canvas, loads the library once per page and stores a promise
 * of each pad in window.docsrvSignaturePads under the canvas id. Every SignatureElement method
 * chains on that promise, so calls made before the script has loaded still reach the pad. Answers
 * return through kweb callbacks that withCallback registers under random ids.
 */
package de.qualelin.docsrv.ui

import de.qualelin.docsrv.model.FileData
import de.qualelin.lib.toSha1HexString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kweb.CanvasElement
import kweb.ElementCreator
import kweb.canvas
import kweb.util.json
import kotlin.math.abs
import kotlin.random.Random

/**
 * The script tag with this path is added only by the first pad created on a page; later pads wait
 * on the same promise.
 */
private const val SIGNATURE_PAD_JS = "/ressources/webjars/signature_pad/4.0.5/dist/signature_pad.umd.min.js"

/** A drawing pad (signature_pad) on [canvas]; the page keeps a promise of the pad per canvas id. */
class SignatureElement(private val canvas: CanvasElement) {
    private val browser get() = canvas.browser

    fun clear() {
        browser.callJsFunction("window.docsrvSignaturePads[{}].then(function(pad) { pad.clear(); });", canvas.id.json)
    }

    /** Calls [handler] after each stroke. */
    fun onEndDraw(handler: () -> Unit) {
        // This callback fires on every stroke and is removed only when the canvas's creator is
        // cleaned up; without a creator it stays registered.
        val callbackId = withCallback { handler() }
        canvas.creator?.onCleanup(true) { browser.removeCallback(callbackId) }
        browser.callJsFunction(
            "const callbackId = {}; window.docsrvSignaturePads[{}].then(function(pad) { pad.addEventListener('endStroke', function() { callbackWs(callbackId, true); }); });",
            callbackId.json, canvas.id.json,
        )
    }

    /** Hands the drawing as a PNG file under "signature" to [callback]; null while the pad is empty. */
    fun fetchContent(callback: (Map<String, FileData?>) -> Unit) {
        // The variable exists before the callback is assigned, because the callback needs its own
        // id to unregister itself after its single answer.
        var callbackId = 0
        callbackId = withCallback { data ->
            browser.removeCallback(callbackId)
            // A data URL such as "data:image/png;base64,AAAA" gives "AAAA"; the empty string from
            // an empty pad gives "" and so a null file.
            val png = data.jsonPrimitive.content.substringAfter(",", "")
            val file = png.takeIf { it.isNotEmpty() }?.let {
                // The id is the SHA-1 hex of the Base64 content, so identical drawings get
                // identical ids.
                FileData(_id = it.toSha1HexString(), name = "signature.png", contentType = "image/png", base64Content = it)
            }
            callback(mapOf("signature" to file))
        }
        browser.callJsFunction(
            "const callbackId = {}; window.docsrvSignaturePads[{}].then(function(pad) { callbackWs(callbackId, pad.isEmpty() ? '' : pad.toDataURL('image/png')); });",
            callbackId.json, canvas.id.json,
        )
    }

    private fun withCallback(handler: (JsonPrimitive) -> Unit): Int {
        val callbackId = abs(Random.nextInt())
        // Only non-null primitive answers reach the handler; objects and null are dropped.
        browser.kweb.addCallback(browser.sessionId, callbackId) { data -> if (data is JsonPrimitive && data !is JsonNull) handler(data) }
        return callbackId
    }
}

/**
 * A signature pad in [creator], drawn with [penColor] over the optional [backgroundImage] (an image URL).
 * The canvas takes its shown size before the first stroke.
 */
fun inputSignatureElement(creator: ElementCreator<*>, backgroundImage: String?, penColor: String): SignatureElement {
    // The background image is scaled to fit and centered behind the strokes; without one, no
    // background CSS is added.
    val background = backgroundImage?.let { " background: url('$it') center / contain no-repeat;" } ?: ""
    // 400×200 is only the starting bitmap size; CSS stretches the canvas to full width, which the
    // fit step in the script then matches.
    val canvas = creator.canvas(
        mapOf("style" to JsonPrimitive("width: 100%; height: 200px; border: 1px solid #ccc; touch-action: none;$background")),
        400, 200,
    )
    // fit resizes the bitmap to the shown size while the pad is still empty, because resizing a
    // canvas wipes its content. It runs at creation and on each pointerdown, so a canvas that had
    // zero width when hidden gets its real size before the first stroke.
    creator.browser.callJsFunction(
        """
        const canvas = document.getElementById({});
        const penColor = {};
        window.docsrvSignaturePads = window.docsrvSignaturePads || { };
        window.docsrvSignaturePadLib = window.docsrvSignaturePadLib || new Promise(function(resolve) {
            const script = document.createElement('script');
            script.src = '$SIGNATURE_PAD_JS';
            script.onload = resolve;
            document.head.appendChild(script);
        });
        window.docsrvSignaturePads[canvas.id] = window.docsrvSignaturePadLib.then(function() {
            let pad = null;
            const fit = function() {
                if (canvas.offsetWidth && canvas.width !== canvas.offsetWidth && (!pad || pad.isEmpty())) {
                    canvas.width = canvas.offsetWidth;
                    canvas.height = canvas.offsetHeight;
                    if (pad) pad.clear();
                }
            };
            fit();
            canvas.addEventListener('pointerdown', fit);
            pad = new SignaturePad(canvas, { penColor: penColor });
            return pad;
        });
        """.trimIndent(),
        canvas.id.json, penColor.json,
    )
    return SignatureElement(canvas)
}
