package de.qualelin.docsrv.ui

import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.util.json

/**
 * A Fomantic modal; [content] fills it (header, content, actions divs) and gets the modal to close it.
 * Once hidden, the modal is removed from the page.
 */
class ModalView(creator: ElementCreator<*>, content: ElementCreator<DivElement>.(ModalView) -> Unit) {
    private val element = creator.div(fomantic.ui.modal)
    val id: String get() = element.id

    init {
        element.new { content(this@ModalView) }
    }

    fun open(): ModalView = apply {
        element.browser.callJsFunction(
            "jQuery(document.getElementById({})).modal({ observeChanges: true, onHidden: function() { jQuery(this).remove(); } }).modal('show');",
            id.json,
        )
    }

    fun close() {
        element.browser.callJsFunction("jQuery(document.getElementById({})).modal('hide');", id.json)
    }
}
