/*
 * Describes one form field: name, label, kind, value, flags, an optional length limit, its choice
 * options and its widgets.
 */
package de.qualelin.docsrv

data class PdfFormField(
    val name: String,
    val label: String,
    val kind: String,
    val value: String,
    val readOnly: Boolean,
    val required: Boolean,
    val maxLength: Int?,
    val options: List<PdfFormOption>,
    val widgets: List<PdfFormWidget>,
    val multiple: Boolean = false,
    val editable: Boolean = false
)
