package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.lib.model.PrivatePublicKeyPair

import kweb.DivElement
import kweb.ElementCreator
import kweb.state.KVar

import org.litote.kmongo.eq

/**
 * Looks up the selected key by the id chosen in the dropdown.
 */
internal class KeySelectionListener(
    private val key: KVar<PrivatePublicKeyPair?>,
    private val creator: ElementCreator<DivElement>,
) : (String?) -> Unit {
    /**
     * Runs on each dropdown pick and replaces key with the result of looking up that id in this
     * page's keys collection.
     */
    override fun invoke(selectedKeyId: String?) {
        key.value = creator.db().keys.findOne(PrivatePublicKeyPair::_id eq selectedKeyId)
    }
}
