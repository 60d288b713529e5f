/*
 * Singleton renderer that adds a Fomantic trash icon as an i element inside a button.
 */
package de.qualelin.docsrv.ui.forms

import kweb.ButtonElement
import kweb.ElementCreator
import kweb.IElement
import kweb.i
import kweb.plugins.fomanticUI.fomantic

object TrashIcon : (ElementCreator<ButtonElement>) -> IElement {

    override fun invoke(creator: ElementCreator<ButtonElement>): IElement {
        return creator.i(fomantic.icon.trash)
    }

}
