/*
 * Pairs the value of one of a field's options with its label.
 */
package de.qualelin.docsrv

data class PdfFormOption(val value: String, val label: String)
