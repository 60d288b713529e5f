/*
 * Builds the users settings panel. All users are read from the database once into a KVar, and then
 * the page is drawn inside the localized title frame. That KVar and the page are handed to
 * usersSettingsPage.
 */
package de.qualelin.docsrv.ui.settings

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.pageBorderAndTitle
import kweb.ElementCreator
import kweb.state.KVar

/**
 * Composes the users settings page panel inside the standard page border/title layout.
 */
internal object UsersSettingsContent : (ElementCreator<*>) -> Unit {
    override fun invoke(creator: ElementCreator<*>) {
        val usersKVar = KVar(creator.db().users.find().toList())
        creator.pageBorderAndTitle(
            creator.i18n("ui.settings.users.pageTitle", "Einstellungen")
        ) { page ->
            usersSettingsPage(usersKVar, page)
        }
    }
}
