/*
 * Gives a page's width and height, with an image source that may be null.
 */
package de.qualelin.docsrv

data class PdfFormPage(val width: Float, val height: Float, val imageSrc: String? = null)
