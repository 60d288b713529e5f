/*
 * Carries coordinates, sizes and optional string form data, which defaults to null.
 */
package de.qualelin.docsrv.ui.forms

data class DoctagPlacementCallback(
    val x: Float,
    val y: Float,
    val sizeX: Float,
    val sizeY: Float,
    val formData: Map<String, String>? = null
)
