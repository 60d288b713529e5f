/*
 * Checks an optional e-mail input. A missing or blank value passes, and any other value must match
 * mailRegex; otherwise the localized message is returned. A null result means the value is valid.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.WorkflowInputResult
import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

internal class SignEmailValidator(private val result: KVar<WorkflowInputResult>, private val creator: ElementCreator<Element>) :
    () -> String? {
    override fun invoke(): String? =
        if (!result.value.value.isNullOrBlank() && !result.value.value!!.matches(mailRegex))
            creator.i18n(
                "ui.modals.signDocumentModal.inputValidEmailMessage",
                "Bitte geben Sie eine gültige E-Mail-Adresse an"
            )
        else null
}
