package de.qualelin.docsrv.ui.document

import kotlinx.serialization.json.JsonPrimitive
import kweb.Element
import kweb.ElementCreator
import kweb.new
import kweb.state.KVal
import kweb.state.closeOnElementCreatorCleanup
import kweb.state.render

// The call forms of the older Kweb this package was written against, handed on to Kweb 1.4.8.

fun ElementCreator<*>.element(tag: String, attributes: Map<String, String>): Element =
    element(tag, attributes.mapValues { JsonPrimitive(it.value) })

/** Renders [block] for each value of [value] (null included) inside the element that [container] creates. */
fun <T> ElementCreator<*>.render(
    value: KVal<T>,
    container: ElementCreator<Element>.() -> Element,
    block: ElementCreator<Element>.(T) -> Unit,
) {
    container().new {
        // 1.4.8's render skips null values, so the value goes in a one-element list.
        val boxed = value.map { listOf(it) }
        closeOnElementCreatorCleanup(boxed)
        render(boxed) { block(it[0]) }
    }
}
