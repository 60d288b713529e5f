/*
 * Holds a lambda that returns a fixed English error text for inline PDF form setup.
 */
package de.qualelin.docsrv.ui.forms

internal val PdfFormErrorMessage = { "Could not prepare inline PDF form; keeping field list available" }
