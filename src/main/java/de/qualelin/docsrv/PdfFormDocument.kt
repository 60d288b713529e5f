/*
 * Holds a PDF form's pages and its fields as two separate lists.
 */
package de.qualelin.docsrv

data class PdfFormDocument(
    val pages: List<PdfFormPage>,
    val fields: List<PdfFormField>
)
