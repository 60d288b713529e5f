/*
 * Builds a labelled text input for an anonymous signer's name. The label is created first so it
 * comes before the input. The input is bound to the KVar passed in, which holds whatever the
 * signer types.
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
 * Builds the field used to identify anonymous signers.
 */
internal class AnonymousNameInputBuilder(
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String,
) : (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        // The label's return value is only used as the receiver of let and is then dropped, so
        // invoke returns the BasicFormInput created inside the block, not the label.
        return creator.label().i18nText("ui.modals.signDocumentModal.anonymousNameLabel", "Ihr Name").let {
            // The placeholder is resolved through i18n with "Ihr Name" as its fallback, and the id
            // is taken from the constructor.
            creator.formInput(
                null,
                creator.i18n("ui.modals.signDocumentModal.anonymousNamePlaceholder", "Ihr Name"),
                true,
                anonymousSignerName,
                id = anonymousNameInputId,
            )
        }
    }
}
