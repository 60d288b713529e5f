/*
 * Builds the anonymous signer's name field inside a div: a localized label followed by a required
 * form input bound to anonymousSignerName, returning the created input to the caller.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.formInput

import kweb.DivElement
import kweb.ElementCreator
import kweb.label
import kweb.state.KVar

/**
 * Label und Eingabefeld für den Namen eines anonymen Unterzeichners.
 */
internal class AnonymousNameInput(
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String?
) : Function1<ElementCreator<DivElement>, BasicFormInput> {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        creator.label().i18nText("ui.modals.signDocumentModal.anonymousNameLabel", "Ihr Name")
        // The first positional argument is null, and the id is passed through as given and may be
        // null.
        return creator.formInput(
            null,
            placeholder = creator.i18n("ui.modals.signDocumentModal.anonymousNamePlaceholder", "Ihr Name"),
            required = true,
            inputVar = anonymousSignerName,
            id = anonymousNameInputId
        )
    }
}
