/*
 * Holds checkbox input options; defaultChecked stays null unless set.
 */
package de.qualelin.docsrv.model

data class CheckboxInputOptions (
    var defaultChecked: Boolean? = null)
