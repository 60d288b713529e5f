/*
 * Renders the document view's info column and a narrow right-floated actions column into the
 * receiving div. Items go into one relaxed list in a fixed order: id, file, origin (conditional),
 * date, actions, and a reactive signature status. The state and setState pair is only passed
 * through to DocumentActionsItem. isSignatureValid drives the status entry whenever its value
 * changes.
 */
package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.persistence.findOneById
import kweb.DivElement
import kweb.ElementCreator
import kweb.div
import kweb.h4
import kweb.new
import kweb.span
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render

fun ElementCreator<DivElement>.DocumentInfoColumns(
    document: Document,
    isSignatureValid: KVar<Boolean?>,
    setState: (Int) -> Unit,
    state: Int
) {
    div(fomantic.column).new {
        h4(fomantic.ui.horizontal.divider.header).i18nText("ui.document.documentView.infosLabel", "Infos")
        div(fomantic.ui.relaxed.list).new {
            div(fomantic.ui.item).new {
                DocumentIdItem(document)
            }
            div(fomantic.ui.item).new {
                DocumentFileItem(document)
            }
            // When getAuthenticatedUser yields null for this browser, the whole block is skipped,
            // so no origin lookup runs.
            if (getAuthenticatedUser(browser) != null) {
                // The origin is only shown to signed-in users and only if it is visible on this instance
                val visibleOrigin = document.url
                    ?.let { db().documentOrigins.findOneById(it) }
                    ?.takeIf { it.isVisibleTo(true, db().currentConfig.hostname) }
                // A missing url, a missing origin record or a failed visibility check all end as
                // null here, and then no origin row is added.
                if (visibleOrigin != null) {
                    // Both tooltip texts are resolved before the item is built and are handed to
                    // OriginItem together with the origin.
                    val originTitle = i18n(
                        "ui.document.documentView.originPrivacyTooltip",
                        "Diese Angabe ist nur für angemeldete Benutzer dieser Instanz sichtbar und wird nicht an andere Instanzen weitergegeben."
                    )
                    val displayNameTitle = i18n(
                        "ui.document.documentView.mailSenderTooltip",
                        "Absenderadresse aus dem E-Mail-Kopf; keine bestätigte Benutzeridentität."
                    )
                    div(fomantic.ui.item).new {
                        OriginItem(visibleOrigin, displayNameTitle, originTitle)
                    }
                }
            }
            div(fomantic.ui.item).new {
                DocumentDateItem(document)
            }
            div(fomantic.ui.item).new {
                DocumentActionsItem(document, setState, state)
            }
            // The block reruns on each change of isSignatureValid: true shows a green certificate
            // icon, false a red one, and null an inline mini loader.
            render(isSignatureValid, SignatureValidityLabel) { validationResult ->
                when (validationResult) {
                    true -> element("i", mapOf("class" to "certificate icon", "style" to "color: green;"))
                    false -> element("i", mapOf("class" to "certificate icon", "style" to "color: red;"))
                    null -> div(fomantic.ui.active.mini.inline.loader).apply {
                        setAttributeRaw("style", "display: inline;")
                    }
                }
                div(fomantic.ui.content).also {
                    // The left margin sets the status text apart from the icon or loader rendered
                    // just before it.
                    it.setAttributeRaw("style", "margin-left:24px;")
                }.new {
                    span(fomantic.header).new {
                        SignatureStatusHeader(validationResult)
                    }

                    div(fomantic.description).new {
                        div(fomantic.description).i18nText("ui.document.documentView.status", "Status")
                    }
                }
            }
        }
    }
    div(fomantic.three.wide.column.right.floated).new {
        DocumentActionsColumn(document)
    }
}
