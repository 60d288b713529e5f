package de.qualelin.docsrv

/**
 * Single widget annotation belonging to a PDF form field: its page,
 * position and size, plus an optional [exportValue].
 */
data class PdfFormWidget(
    val pageIndex: Int,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val exportValue: String? = null
)
