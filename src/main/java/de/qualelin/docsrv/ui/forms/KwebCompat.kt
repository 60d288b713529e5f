package de.qualelin.docsrv.ui.forms

import kotlinx.serialization.json.JsonPrimitive
import kweb.CanvasElement
import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.ImageElement
import kweb.InputElement
import kweb.InputType
import kweb.WebBrowser
import kweb.state.KVal
import kweb.state.closeOnElementCreatorCleanup
import kweb.state.render as kwebRender
import kweb.canvas
import kweb.div
import kweb.img
import kweb.input

// The call forms of the older Kweb this package was written against, handed on to Kweb 1.4.8.

private fun Map<String, String>.asJson(): Map<String, JsonPrimitive> = mapValues { JsonPrimitive(it.value) }

/** Runs [js] in the browser ("{}" would be a parameter slot in 1.4.8, so it is written "{ }"). */
fun WebBrowser.execute(js: String) = callJsFunction(js.replace("{}", "{ }"))

fun Element.execute(js: String) = browser.execute(js)

/** Runs [js]; its call `callbackWs(callbackId, data)` hands data to [callback] once. */
fun WebBrowser.executeWithCallback(js: String, callbackId: Int, callback: (Any) -> Unit) {
    // Registered without 1.4.8's answer of the script's own result, so only the script's callbackWs reaches it.
    kweb.addCallback(sessionId, callbackId) { data ->
        removeCallback(callbackId)
        callback(data)
    }
    execute(js)
}

fun ElementCreator<*>.element(tag: String, attributes: Map<String, String>): Element = element(tag, attributes.asJson())

fun ElementCreator<*>.div(attributes: Map<String, String>): DivElement = div(attributes.asJson())

fun ElementCreator<*>.input(type: InputType, attributes: Map<String, String> = emptyMap()): InputElement =
    input(attributes.asJson(), type)

fun ElementCreator<*>.img(src: String?): ImageElement =
    img(src?.let { mapOf("src" to JsonPrimitive(it)) } ?: emptyMap())

fun ElementCreator<*>.canvas(width: Int, height: Int): CanvasElement = canvas(emptyMap(), width, height)

/** `new` with a function object that takes the element's creator. */
fun <E : Element, R> E.new(receiver: (ElementCreator<E>) -> R): R = receiver(ElementCreator(this))

/** The older Kweb's render, whose block also runs for a null value (1.4.8's skips it). */
fun <T> ElementCreator<*>.render(value: KVal<T>, block: ElementCreator<Element>.(T) -> Unit) {
    val boxed = value.map { listOf(it) }
    closeOnElementCreatorCleanup(boxed)
    kwebRender(boxed) { block(it[0]) }
}
