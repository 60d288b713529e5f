/*
 * The sign dialog creates the KVars that the footer and documentSignForm share: the step, two
 * submit flags, role, key, a footer message and the placement step index and count. The form gets
 * all of them, and the footer reacts to them. The footer redraws whenever the step changes, and
 * each step has exactly one primary button. In GENERAL_DATA the button checks the inputs and may
 * advance the step. In SIGN and INSERT_SIGN it only raises a flag. Nothing in this function moves
 * the step past SIGN; the footer just follows whatever value the state takes.
 */
package de.qualelin.docsrv.ui.modals

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.logger
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.requiresSignPlacement
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.forms.AnonymousNameValidation
import de.qualelin.docsrv.ui.forms.DocumentSignState
import de.qualelin.docsrv.ui.forms.KeyValidation
import de.qualelin.docsrv.ui.forms.RoleValidation
import de.qualelin.docsrv.ui.forms.documentSignForm
import de.qualelin.docsrv.ui.forms.executeWithCallback
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlinx.serialization.json.JsonPrimitive
import kweb.ElementCreator
import kweb.button
import kweb.div
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kotlin.random.Random

/**
 * The sign dialog around documentSignForm. Its footer goes from GENERAL_DATA to SIGN once role, key and (without
 * login) the name are valid, submits in SIGN, and steps through the placements in INSERT_SIGN.
 */
fun signDocumentModal(creator: ElementCreator<*>, document: Document): ModalView {
    // Only goToSign advances this here, and only from GENERAL_DATA to SIGN.
    val state = KVar(DocumentSignState.GENERAL_DATA)
    // The footer only ever sets these two flags to true, submitFlag in SIGN and submitFinalFlag in
    // INSERT_SIGN. Acting on them is left to documentSignForm, which gets both.
    val submitFlag = KVar(false)
    val submitFinalFlag = KVar(false)
    val role = KVar<WorkflowAction?>(null)
    val key = KVar<PrivatePublicKeyPair?>(null)
    val footerValidationMessage = KVar<String?>(null)
    // The INSERT_SIGN button picks its label from these two values. With a count of 3, indexes 0
    // and 1 show "Weiter" and index 2 shows "Übernehmen". With a count of 0, 0 < -1 is false, so
    // the button reads "Übernehmen".
    val placementStepIdx = KVar(0)
    val placementStepCount = KVar(0)
    return ModalView(creator) { modal ->
        div(fomantic.header).text(i18n("ui.modals.signDocumentModal.title", "Dokument signieren"))
        div(fomantic.content).apply { addClasses("scrolling") }.new {
            documentSignForm(
                document, modal, state, submitFlag, submitFinalFlag, role, key, footerValidationMessage,
                placementStepIdx, placementStepCount,
            ) { signed, signature -> logger.info("Signed ${signed._id} as ${signature.role}") }
        }
        div(fomantic.actions).new {
            // A null message draws nothing, so clearing the message removes the red line.
            render(footerValidationMessage) { message ->
                if (message != null) div(fomantic.ui.red.text).apply { setAttributeRaw("style", "text-align: left; margin-bottom: 0.5em; color: #db2828;") }.text(message)
            }
            button(fomantic.ui.button).text(i18n("ui.modals.signDocumentModal.cancel", "Abbrechen")).on.click { modal.close() }
            val next = i18n("ui.modals.signDocumentModal.next", "Weiter")
            val confirm = i18n("ui.modals.signDocumentModal.confirm", "Übernehmen")
            render(state) { current ->
                when (current) {
                    DocumentSignState.GENERAL_DATA -> button(fomantic.ui.primary.button).text(next).on.click {
                        // Role and key are checked before the login branch, so their errors are
                        // shown together with a name error. A check that passes returns null and
                        // is dropped.
                        val errors = listOfNotNull(RoleValidation(role, this)(), KeyValidation(key, this)())
                        // Logged-in users skip the name check and advance at once.
                        if (getAuthenticatedUser(browser) != null) {
                            goToSign(errors, footerValidationMessage, state)
                        } else {
                            // The name lives in documentSignForm's input, whose id follows the modal's
                            val callbackId = Random.nextInt(1, Int.MAX_VALUE)
                            // If the element is missing, the empty object makes the script send ''
                            // instead of throwing, so the callback still runs and the name check
                            // reports the blank name.
                            browser.executeWithCallback(
                                "callbackWs($callbackId, (document.getElementById('anonymous-name-${modal.id}') || { }).value || '');",
                                callbackId
                            ) { name ->
                                val nameError = AnonymousNameValidation(this, KVar((name as JsonPrimitive).content))()
                                goToSign(errors + listOfNotNull(nameError), footerValidationMessage, state)
                            }
                        }
                    }

                    // role.value is read only when SIGN is drawn. This render observes only state,
                    // so the label does not follow later role changes.
                    DocumentSignState.SIGN -> button(fomantic.ui.primary.button)
                        .text(if (role.value.requiresSignPlacement()) next else confirm)
                        .on.click { submitFlag.value = true }

                    // The nested render redraws on placementStepIdx. placementStepCount is read as
                    // a plain value and is not observed.
                    DocumentSignState.INSERT_SIGN -> render(placementStepIdx) { idx ->
                        button(fomantic.ui.primary.button).text(if (idx < placementStepCount.value - 1) next else confirm)
                            .on.click { submitFinalFlag.value = true }
                    }
                }
            }
        }
    }
}

/**
 * The errors are joined with spaces, so ["A", "B"] gives "A B". An empty list gives null, which
 * also clears an earlier message.
 */
private fun goToSign(errors: List<String>, footerValidationMessage: KVar<String?>, state: KVar<DocumentSignState>) {
    footerValidationMessage.value = errors.joinToString(" ").ifEmpty { null }
    if (errors.isEmpty()) state.value = DocumentSignState.SIGN
}
