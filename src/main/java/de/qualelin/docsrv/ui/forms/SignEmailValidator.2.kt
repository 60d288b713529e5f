package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.i18n
import kweb.Element
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Returns an error message only for a non-blank value that fails mailRegex. Blank input counts as
 * valid.
 */
internal class SignEmailValidator(private val result: KVar<WorkflowInputResult>, private val thisRender: ElementCreator<Element>) :
    () -> String? {
    override fun invoke(): String? {
        return if (!(result.value.value.isNullOrBlank()) && !result.value.value!!.matches(
                mailRegex
            )
        ) thisRender.i18n(
            "ui.modals.signDocumentModal.inputValidEmailMessage",
            "Bitte geben Sie eine g\ufffdltige E-Mail-Adresse an"
        ) else null
    }
}
