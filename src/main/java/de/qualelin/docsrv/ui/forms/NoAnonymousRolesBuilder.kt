/*
 * Singleton that renders a single localized paragraph for the case where no role allows signing
 * without login. It returns that paragraph so the caller can hold onto the element.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18nText

import kweb.DivElement
import kweb.Element
import kweb.ElementCreator
import kweb.p

/**
 * Shows the empty-state message for anonymous signatures without available roles.
 */
internal object NoAnonymousRolesBuilder : (ElementCreator<DivElement>) -> Element {
    override fun invoke(creator: ElementCreator<DivElement>): Element {
        return creator.p().i18nText(
            "ui.modals.signDocumentModal.noAnonymousRoles",
            "Für dieses Dokument ist aktuell keine Rolle für Signaturen ohne Anmeldung verfügbar.",
        )
    }
}
