/*
 * Reacts to the sign form's submit flag. When the flag turns true, it checks the form, makes sure
 * every signature or sketch pad used for placement has captured content, and then either starts
 * the on-canvas placement step or signs and commits the document right away. All state lives in
 * the injected KVar and Ref holders, so the handler steers the sign modal by writing to them
 * rather than by returning values. Pad capture is asynchronous: missing pads are fetched, the flag
 * is dropped, and setting it true again reruns the pass with the cached files. An invalid form
 * instead scrolls to the first bad field and shows how many errors are open.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.placementInputsForCanvas
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlinx.coroutines.launch
import kweb.ElementCreator
import kweb.state.KVar
import kotlin.jvm.internal.Ref

/**
 * Has the shape of a two-Boolean change listener: oldVal is never read, and only newVal decides
 * whether anything happens. Writes to the shared holders are visible to any code holding the same
 * KVar or Ref. In particular, signFilesByPlacementKey keeps captured pad images from one pass to
 * the next.
 */
class DocumentSignSubmitHandler(
    private val formControl: FormControl,
    private val footerValidationMessage: KVar<String?>,
    private val role: KVar<WorkflowAction?>,
    private val submitFlag: KVar<Boolean>,
    private val workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    private val selectedPlacementInputs: Ref.ObjectRef<List<WorkflowInput>>,
    private val placementStepCount: KVar<Int>,
    private val placementStepIdx: KVar<Int>,
    private val placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
    private val formControlElement: ElementCreator<*>,
    private val placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    private val documentImageData: KVar<Pair<FileData, String>?>,
    private val state: KVar<DocumentSignState>,
    private val anonymousSignerName: KVar<String>,
    private val document: KVar<Document>,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val reloadAfterSign: Boolean,
    private val modal: ModalView,
    private val anonymousNameInputId: String,
    private val signFilesByPlacementKey: KVar<Map<String, FileData>>,
    private val signaturePadsByInputIndex: Map<Int, SignatureElement>,
    private val signFile: KVar<FileData>,
    private val documentSignFormElement: ElementCreator<*>,
    private val fileObj: KVar<FileData>,
    private val mirrorToRemote: Boolean,
    private val onSignFunc: (Document, Signature) -> Unit,
) : (Boolean, Boolean) -> Unit {
    /**
     * A false newVal does nothing. So the writes of false to submitFlag made further down,
     * including those made during this call, are harmless if they come back through this method.
     */
    override fun invoke(oldVal: Boolean, newVal: Boolean) {
                                                if (newVal) {
                                                    // A valid form goes on to pad capture, placement or
                                                    // direct signing. An invalid one only gets feedback:
                                                    // scrolling, a footer hint and highlighting.
                                                    if (formControl.isValid()) {
                                                        footerValidationMessage.value = null
                                                        // Highlighting is refreshed on both the valid and
                                                        // the invalid path, with the anonymous name input
                                                        // passed along each time.
                                                        updateRequiredFieldHighlighting(
                                                            fc = formControl,
                                                            form = formControlElement,
                                                            anonymousSignerName = anonymousSignerName,
                                                            anonymousNameInputId = anonymousNameInputId,
                                                        )
                                                        // submit() runs before the pad check. When a pad
                                                        // capture finishes and sets the flag true again, the
                                                        // whole pass repeats and submit() is called a second
                                                        // time.
                                                        formControl.submit()
                                                        // Single-argument overload: the candidates for the
                                                        // pad check come from the role alone, without form
                                                        // results or pad indices.
                                                        val placementCandidates = placementInputsForCanvas(role.value)
                                                        // Builds one (placementKey, input, pad) triple for
                                                        // each Sign or SketchField candidate that has no
                                                        // usable cached file. inputIdx here is the position
                                                        // in the candidate list. Example: candidates [Sign,
                                                        // Text, SketchField] where only the Sign is cached
                                                        // give a single triple, for the SketchField at index
                                                        // 2.
                                                        val missingPadInputs = placementCandidates.mapIndexedNotNull { inputIdx, input ->
                                                            if (input.kind != WorkflowInputKind.Sign &&
                                                                input.kind != WorkflowInputKind.SketchField
                                                            ) {
                                                                return@mapIndexedNotNull null
                                                            }
                                                            val placementKey = placementMapKey(role.value, input, inputIdx)
                                                            val existing = signFilesByPlacementKey.value[placementKey]
                                                            // A missing map entry counts as missing too:
                                                            // existing?.base64Content is then null, and
                                                            // isNullOrBlank is true for null, empty and
                                                            // whitespace-only strings.
                                                            if (existing?.base64Content.isNullOrBlank()) {
                                                                // The pad is looked up under the index that
                                                                // resolveInputIndex returns, not under inputIdx
                                                                // directly. If no pad is registered there, the third
                                                                // element is null, which is treated as a failed
                                                                // capture below.
                                                                val padInputIdx = resolveInputIndex(role.value, input, inputIdx)
                                                                Triple(placementKey, input, signaturePadsByInputIndex[padInputIdx])
                                                            } else {
                                                                null
                                                            }
                                                        }
                                                        if (missingPadInputs.isNotEmpty()) {
                                                            // Fetch the missing pad contents first; once every capture has
                                                            // completed successfully, submitFlag is set again to resume.
                                                            submitFlag.value = false
                                                            // A countdown shared by all callbacks. The outcome
                                                            // is decided only when it reaches zero, so one
                                                            // failure does not stop the other pads from being
                                                            // fetched and cached. Example: three missing pads
                                                            // where the second fails. After the third callback
                                                            // the count is 0 and the failure message appears,
                                                            // but pads one and three stay cached and are not
                                                            // fetched on the next submit.
                                                            var remainingCaptures = missingPadInputs.size
                                                            var captureFailed = false
                                                            // A local function that closes over the counter and
                                                            // the failure flag. It is called once per triple,
                                                            // either at once for a missing pad or from that
                                                            // pad's fetch callback.
                                                            fun completeCapture() {
                                                                remainingCaptures -= 1
                                                                // Only the last completion acts. A failure leaves
                                                                // submitFlag false, so the user has to submit again.
                                                                // Success sets the flag true, which resumes with all
                                                                // pads cached.
                                                                if (remainingCaptures == 0) {
                                                                    if (captureFailed) {
                                                                        footerValidationMessage.value = i18n(
                                                                            formControlElement,
                                                                            "ui.modals.signDocumentModal.signatureCaptureFailed",
                                                                            "Bitte erstellen Sie die Unterschrift/Skizze vor der Platzierung.",
                                                                        )
                                                                    } else {
                                                                        submitFlag.value = true
                                                                    }
                                                                }
                                                            }
                                                            missingPadInputs.forEach { (placementKey, input, pad) ->
                                                                if (pad == null) {
                                                                    captureFailed = true
                                                                    completeCapture()
                                                                } else {
                                                                    // fetchContent answers through a callback, so this
                                                                    // loop only starts the fetches, and the method may
                                                                    // return before they finish.
                                                                    pad.fetchContent { fetchedFiles ->
                                                                        val fetchedFile = fetchedFiles.firstNotNullOfOrNull { it.value }
                                                                        if (fetchedFile == null ||
                                                                            fetchedFile.base64Content.isNullOrBlank()
                                                                        ) {
                                                                            captureFailed = true
                                                                        } else {
                                                                            // signFile holds the most recently fetched pad file.
                                                                            // With several pads, whichever callback runs last
                                                                            // wins.
                                                                            signFile.value = fetchedFile
                                                                            // A new map is built and assigned instead of being
                                                                            // mutated in place, so the KVar receives a changed
                                                                            // value. The entry is stored under the placement key
                                                                            // computed for that candidate.
                                                                            signFilesByPlacementKey.value =
                                                                                signFilesByPlacementKey.value +
                                                                                    (placementKey to fetchedFile)
                                                                        }
                                                                        // Called on both success and failure, so every fetch
                                                                        // counts toward the countdown exactly once.
                                                                        completeCapture()
                                                                    }
                                                                }
                                                            }
                                                            // Skips the placement and signing steps and the
                                                            // final reset of submitFlag, which was already set
                                                            // to false above.
                                                            return
                                                        }
                                                        // Collects the indices of all role inputs, not only
                                                        // the placement candidates, whose cached pad file
                                                        // has non-blank content. Example: role inputs [Text,
                                                        // Sign, SketchField] with both pads cached give {1,
                                                        // 2}.
                                                        val padInputIndices =
                                                            (role.value?.inputs ?: emptyList())
                                                        .mapIndexedNotNull { inputIdx, input ->
                                                            val placementKey =
                                                                placementMapKey(
                                                                    role.value,
                                                                    input,
                                                                    inputIdx,
                                                                )
                                                            val padFile =
                                                                signFilesByPlacementKey.value[
                                                                    placementKey,
                                                                ]
                                                            if (
                                                                padFile?.base64Content?.isNotBlank() ==
                                                                true
                                                            ) {
                                                                inputIdx
                                                            } else {
                                                                null
                                                            }
                                                        }
                                                            .toSet()
                                                        // Three-argument overload: the placement steps come
                                                        // from the role together with the current form
                                                        // result values and the pad indices that have
                                                        // content. Without workflowResults, an empty list is
                                                        // passed.
                                                        val placementInputs =
                                                            placementInputsForCanvas(
                                                                role.value,
                                                                workflowResults.element?.map {
                                                                    it.value
                                                                } ?: emptyList(),
                                                                padInputIndices,
                                                            )
                                                        // Resets the placement flow: it stores the chosen
                                                        // inputs, sets the step count, starts at step 0 and
                                                        // drops coordinates left over from an earlier run.
                                                        selectedPlacementInputs.element =
                                                            placementInputs
                                                        placementStepCount.value =
                                                            placementInputs.size
                                                        placementStepIdx.value = 0
                                                        placementCoordinatesByInput.value =
                                                            emptyMap()
                                                        // Starts empty and gets an entry only for inputs
                                                        // that have a stored preference.
                                                        val canvasRectDefaults =
                                                            mutableMapOf<String, CanvasPlacementRect>()
                                                        // Saved rectangles come from the signed-in user's
                                                        // preferences. An anonymous signer, or a user with
                                                        // no preferences, gets an empty map, so no defaults
                                                        // are set.
                                                        val placementStoredRects =
                                                            getAuthenticatedUser(
                                                                formControlElement.browser
                                                            )
                                                                ?.canvasPlacementPreferences
                                                                ?: emptyMap()
                                                        placementInputs.forEachIndexed {
                                                            inputIdx,
                                                            input ->
                                                            val mapKey =
                                                                placementMapKey(
                                                                    role.value,
                                                                    input,
                                                                    inputIdx,
                                                                )
                                                            // The stored rectangle is looked up under a storage
                                                            // key built from the document, role, form element,
                                                            // input and step index. It is then filed under
                                                            // mapKey, the same kind of key that
                                                            // signFilesByPlacementKey uses.
                                                            val prefKey =
                                                                placementStorageKey(
                                                                    docu = document,
                                                                    role = role,
                                                                    fc =
                                                                        documentSignFormElement,
                                                                    action = role.value,
                                                                    input = input,
                                                                    stepIdx = inputIdx,
                                                                )
                                                            placementStoredRects[prefKey]
                                                                ?.let {
                                                                    canvasRectDefaults[mapKey] =
                                                                        it
                                                                }
                                                        }
                                                        // Assigned once, after the loop, so the KVar changes
                                                        // a single time with the complete map of defaults.
                                                        placementCanvasRectsByInput.value =
                                                            canvasRectDefaults
                                                        // With at least one placement, signing waits for the
                                                        // placement flow. documentImageData is cleared
                                                        // before loadDocumentImage is launched. With
                                                        // none, the document is signed directly.
                                                        if (placementInputs.isNotEmpty()) {
                                                            documentImageData.value = null
                                                            state.value =
                                                                DocumentSignState.INSERT_SIGN
                                                            // The image loads in documentFormsScope, not on this
                                                            // call's stack. This method therefore reaches the
                                                            // submitFlag reset without waiting for the image.
                                                            documentFormsScope.launch(
                                                                block = {
                                                                    loadDocumentImage(
                                                                        creator =
                                                                            formControlElement,
                                                                        document = document,
                                                                        fileObj = fileObj,
                                                                        documentImageData =
                                                                            documentImageData,
                                                                    )
                                                                }
                                                            )
                                                        } else {
                                                            // The label used for signers who are not logged in:
                                                            // the localized text, or the default given here.
                                                            val noAuthModalText = i18n(
                                                                id = "ui.modals.signDocumentModal.noAuthenticationMessage",
                                                                default = "ohne Login",
                                                                target = formControlElement,
                                                            )
                                                            // Trimmed, so a name made only of spaces counts as
                                                            // empty. Example: with the default label, no login
                                                            // and a name of "  Kim ", signedBy becomes "ohne
                                                            // Login / Kim". With an empty name it is just "ohne
                                                            // Login".
                                                            val anonymousName = anonymousSignerName.value.trim()
                                                            // A signed-in user is named by first name and last
                                                            // name joined with a space, and getAuthenticatedUser
                                                            // is called again for each part.
                                                            val signedByName: String = if (getAuthenticatedUser(formControlElement.browser) == null) {
                                                                if (anonymousName.isNotEmpty()) {
                                                                    "$noAuthModalText / $anonymousName"
                                                                } else {
                                                                    noAuthModalText
                                                                }
                                                            } else {
                                                                "${getAuthenticatedUser(formControlElement.browser)?.firstName} ${getAuthenticatedUser(formControlElement.browser)?.lastName}"
                                                            }

                                                            // Pad files are persisted before the signature is
                                                            // made, using the same role, results and cached pad
                                                            // map as above.
                                                            documentSignFormElement.persistPadInputFiles(
                                                                role = role,
                                                                workflowResults = workflowResults.element,
                                                                signFilesByPlacementKey = signFilesByPlacementKey,
                                                            )
                                                            // key.value must be set here, or the !! throws
                                                            // before the modal closes. The signature covers the
                                                            // action's role, the current form result values and
                                                            // the signer name built above.
                                                            val newSignature: Signature =
                                                                document.value.makeSignature(
                                                                    pair = key.value!!,
                                                                    role = role.value?.role,
                                                                    formResults = workflowResults.element?.map { it.value },
                                                                    signedBy = signedByName,
                                                                )
                                                            // The document copy is taken before the modal closes.
                                                            // DocumentSignCommit receives it.
                                                            val doc = document.value.copy()
                                                            // The modal closes before the commit is launched, so
                                                            // the commit runs after the modal is gone.
                                                            modal.close()

                                                            // DocumentSignCommit itself is passed as the
                                                            // coroutine block. It receives the copied document
                                                            // and the new signature and runs in
                                                            // documentFormsScope, independently of this call.
                                                            documentFormsScope.launch(
                                                                block =
                                                                    DocumentSignCommit(
                                                                        doc = doc,
                                                                        signature = newSignature,
                                                                        formControlElement = formControlElement,
                                                                        mirrorToRemote = mirrorToRemote,
                                                                        reloadAfterSign = reloadAfterSign,
                                                                        documentSignFormElement = documentSignFormElement,
                                                                        onSignFunc = onSignFunc,
                                                                    )
                                                            )
                                                        }
                                                    } else {
                                                        // Only the first invalid id is scrolled to. If the
                                                        // list is empty, the script is skipped, but the
                                                        // footer hint below is still shown.
                                                        val firstInvalidId =
                                                            formControl.invalidInputElementIds.value.firstOrNull()
                                                        if (firstInvalidId != null) {
                                                            // Runs in the browser. It smoothly scrolls the
                                                            // element to the centre of the view and tries to
                                                            // focus it, swallowing focus errors and skipping ids
                                                            // that match no element.
                                                            formControlElement.browser.execute(
                                                                """
                                                            (function() {
                                                                var el = document.getElementById('$firstInvalidId');
                                                                if (el) {
                                                                    el.scrollIntoView({ behavior: 'smooth', block: 'center' });
                                                                    try { el.focus(); } catch (e) {}
                                                                }
                                                            })();
                                                            """.trimIndent(),
                                                            )
                                                        }
                                                        // The count comes from formControl.errors, not from
                                                        // the invalid id list used above. Example: three
                                                        // entries in errors turn the default text into
                                                        // "Bitte Pflichtfelder prüfen (3 offen)."
                                                        footerValidationMessage.value =
                                                            i18n(
                                                                id = "ui.modals.signDocumentModal.validationFooterHint",
                                                                default = "Bitte Pflichtfelder prüfen ({count} offen).",
                                                                target = formControlElement,
                                                            )
                                                                .replace(
                                                                    "{count}",
                                                                    formControl.errors.value.size
                                                                        .toString(),
                                                                )
                                                        // Refreshing after the failed check lets the
                                                        // required fields show their current validity.
                                                        updateRequiredFieldHighlighting(
                                                            fc = formControl,
                                                            form = formControlElement,
                                                            anonymousSignerName = anonymousSignerName,
                                                            anonymousNameInputId = anonymousNameInputId,
                                                        )
                                                    }
                                                    // Every handled true value ends with the flag back
                                                    // at false, so the next submit is a real change from
                                                    // false to true. The pad-capture path never reaches
                                                    // this line because of its return.
                                                    submitFlag.value = false
                                                }
    }
}
