/*
 * Writes each selected dropdown value, null included, into the given variable.
 */
package de.qualelin.docsrv.ui.forms

import kweb.state.KVar

internal class SignSelectListener(private val valueKvar: KVar<String?>) :
    (String?) -> Unit {
    override fun invoke(v: String?) {
        valueKvar.value = v
    }
}
