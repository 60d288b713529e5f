package de.qualelin.docsrv.ui

import kweb.Element
import kweb.ElementCreator
import kweb.div
import kweb.li
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.ul

/**
 * Collects a form's validators. A validator answers null when valid, else its message;
 * [isValid] runs them all and keeps the messages in [errors] and the failed inputs' ids in [invalidInputElementIds].
 */
class FormControl {
    private val validators = mutableListOf<Pair<String?, () -> String?>>()
    val errors = KVar<List<String>>(emptyList())
    val invalidInputElementIds = KVar<Set<String>>(emptySet())

    fun withValidation(validator: () -> String?): FormControl = withValidation(null, validator)

    internal fun withValidation(inputElementId: String?, validator: () -> String?): FormControl =
        apply { validators += inputElementId to validator }

    fun isValid(): Boolean {
        val failed = validators.toList().mapNotNull { (id, validator) -> validator()?.let { id to it } }
        errors.value = failed.map { it.second }
        invalidInputElementIds.value = failed.mapNotNull { it.first }.toSet()
        return failed.isEmpty()
    }

    /** Ends a successful submit: the shown messages are cleared. */
    fun submit() {
        errors.value = emptyList()
        invalidInputElementIds.value = emptySet()
    }
}

/** Registers the input with [form]: a required input fails while it is blank. */
fun <T : BasicFormInput> T.with(form: FormControl): T = apply {
    form.withValidation(inputElement.id) {
        if (required && inputVar.value.isBlank()) "Bitte füllen Sie das Feld „${label ?: ""}“ aus." else null
    }
}

/** A Fomantic form with a new [FormControl] handed to [body]. */
fun ElementCreator<*>.formControl(body: ElementCreator<Element>.(FormControl) -> Unit) {
    val form = FormControl()
    div(fomantic.ui.form).new { body(form) }
}

/** Shows the form's current error messages as a Fomantic error message. */
fun ElementCreator<*>.displayErrorMessages(form: FormControl) {
    render(form.errors) { errors ->
        if (errors.isNotEmpty()) {
            div(fomantic.ui.error.message).apply { setAttributeRaw("style", "display: block;") }.new {
                ul(fomantic.list).new { errors.forEach { li().text(it) } }
            }
        }
    }
}
