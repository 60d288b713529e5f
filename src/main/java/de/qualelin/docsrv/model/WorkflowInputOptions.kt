/*
 * Bundles mutable, nullable option sets for sign, text, checkbox and select inputs; any left unset
 * stay null.
 */
package de.qualelin.docsrv.model

data class WorkflowInputOptions(
    var signInputOptions: SignInputOptions? = null,
    var textInputOptions: TextInputOptions? = null,
    var checkboxInputOptions: CheckboxInputOptions? = null,
    var selectOptions: List<String>? = null
)
