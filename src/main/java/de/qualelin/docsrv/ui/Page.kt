/*
 * Builds the shared page frame and a helper for browser navigation. pageBorderAndTitle lays out a
 * container with a fixed menu of links, a logout link on the right, the title, and a segment that
 * the content callback fills. navigateTo makes the browser load a path from the server side.
 */
package de.qualelin.docsrv.ui

import kweb.ElementCreator
import kweb.WebBrowser
import kweb.a
import kweb.classes
import kweb.div
import kweb.h2
import kweb.new
import kweb.plugins.fomanticUI.FomanticUIClasses
import kweb.plugins.fomanticUI.fomantic
import kweb.util.json

/** Fomantic's `qrcode` icon class. */
val FomanticUIClasses.qrcode: FomanticUIClasses
    get() = apply { classes("qrcode") }

/**
 * The list order is the menu order from left to right.
 */
private val menuLinks = listOf(
    "Dokumente" to "/documents",
    "Signaturanfragen" to "/signrequests",
    "Vorlagen" to "/settings/templates",
    "Benutzer" to "/settings/users",
    "E-Mail" to "/settings/system/mail",
)

/** The page frame: a menu of the pages, the [title], and the [content] below. */
fun ElementCreator<*>.pageBorderAndTitle(title: String, content: (ElementCreator<*>) -> Unit) {
    div(fomantic.ui.container).apply { setAttributeRaw("style", "padding: 1em 0;") }.new {
        div(fomantic.ui.menu).new {
            // With preventDefault false, the browser follows each link as a normal full page load.
            menuLinks.forEach { (text, href) -> a(fomantic.item, href = href, preventDefault = false).text(text) }
            div(fomantic.right.menu).new {
                a(fomantic.item, href = "/logout", preventDefault = false).text("Abmelden")
            }
        }
        h2(fomantic.ui.header).text(title)
        // The content callback gets the segment's creator, so everything it adds lands inside the
        // segment.
        div(fomantic.ui.segment).new { content(this) }
    }
}

/** Loads [path] in the browser. */
fun WebBrowser.navigateTo(path: String) {
    // The path is passed as a JSON string literal, so quotes in it cannot break the script.
    callJsFunction("window.location.href = {};", path.json)
}
