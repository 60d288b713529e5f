/*
 * Renders one step of the document signing form into a container, choosing the content from the
 * DocumentSignState it is given. The general-data step shows role and key selection and the
 * anonymous name field, and registers the form validations. The sign step builds one reactive
 * result per input of the chosen workflow action and stores that list in the shared
 * workflowResults ref. The insert-sign step shows the placement step navigation and the document
 * image renderer, passing on the refs and maps filled by earlier steps. All state crosses steps
 * through the KVars, refs and mutable collections passed to the constructor, so workflowResults
 * only holds entries once the sign step has rendered.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.i18nText
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.model.requiresSignPlacement
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.docsrv.ui.displayErrorMessages
import de.qualelin.docsrv.ui.inputSignatureElement
import de.qualelin.lib.model.PrivatePublicKeyPair
import kotlin.random.Random
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.h4
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kotlin.jvm.internal.Ref

/**
 * Implements the function type (container, state) -> Unit, so an instance can be passed directly
 * wherever such a render block is expected; it keeps no state of its own beyond the shared objects
 * it is given.
 */
internal class DocumentSignFormStateRenderer(
    private val role: KVar<WorkflowAction?>,
    private val formCtrl: FormControl,
    private val doc: Document,
    private val key: KVar<PrivatePublicKeyPair?>,
    private val workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    private val placementStepIdx: KVar<Int>,
    private val documentImageData: KVar<Pair<FileData, String>?>,
    private val anonymousSignerName: KVar<String>,
    private val anonymousNameInputId: String,
    private val signaturePadsByInputIndex: MutableMap<Int, SignatureElement>,
    private val fileObj: KVar<FileData>,
    private val filesToAdd: MutableList<FileData>,
    private val signForm: ElementCreator<*>,
    private val signFile: KVar<FileData>,
    private val signFilesByPlacementKey: KVar<Map<String, FileData>>,
    private val placementStepCount: KVar<Int>,
    private val selectedPlacementInputs: Ref.ObjectRef<List<WorkflowInput>>,
    private val placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    private val document: KVar<Document>,
    private val placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
) : (ElementCreator<*>, DocumentSignState) -> Unit {
    /**
     * Adds elements to groupContainer for the given state only; a state without a branch adds
     * nothing.
     */
    override fun invoke(
        groupContainer: ElementCreator<*>,
        state: DocumentSignState,
    ) {
        when (state) {
            DocumentSignState.GENERAL_DATA -> {
                // kweb re-runs the RoleSelectRenderer block whenever role changes, so the selector
                // always reflects the current choice.
                groupContainer.render(role, block = RoleSelectRenderer)

                groupContainer.displayErrorMessages(formCtrl)

                groupContainer.h4(fomantic.ui.header.divider.horizontal).i18nText(
                    "ui.modals.signDocumentModal.generalInformation",
                    "Allgemeine Angaben",
                )
                groupContainer.input(InputType.hidden)

                // Determine the available Actions
                val authorOrViewerMode = getAuthenticatedUser(groupContainer.browser) != null
                val actions = doc.getAvailableWorkflowActions(authorOrViewerMode, db(groupContainer).currentConfig.hostname) ?: listOf()
                // Map each role to its label in the session language
                val roles = actions.associate { action ->
                    val roleKey = action.role
                    // A missing translation yields an empty label, not null; with associate, two
                    // actions sharing one role key keep only the label of the last one.
                    val roleDisplay = getForLocale(action.roleTranslations, getSessionLanguage(groupContainer.browser), action.role) ?: ""
                    roleKey to roleDisplay
                }
                // Get all the keys that can be used to generate a signature
                val keys = db(groupContainer).keys.find().associate { keyPair ->
                    keyPair._id to (keyPair.verboseName ?: "")
                }
                // Re-renders the signer section each time the selected key changes, giving it the
                // role labels, key names and action list computed above.
                groupContainer.render(key, block = SignerSectionBuilder(roles, key, keys, role, actions))

                // Show a warning to anonymous users when no role is available.
                if (getAuthenticatedUser(groupContainer.browser) == null &&
                    roles.isEmpty()
                ) {
                    // Only anonymous visitors with no available role see this warning; logged-in
                    // users get an empty role list silently.
                    groupContainer.div(fomantic.ui.message.warning).new(NoAnonymousRolesBuilder)
                }

                if (getAuthenticatedUser(groupContainer.browser) == null) {
                    // The anonymous name field is added only for visitors without an authenticated
                    // user.
                    groupContainer.div(fomantic.ui.field).new(
                        AnonymousNameInputBuilder(
                            anonymousSignerName,
                            anonymousNameInputId,
                        ),
                    )
                }

                // These three validators are registered on the shared formCtrl every time this
                // branch renders, independent of whether the anonymous name field was shown.
                formCtrl.withValidation(AnonymousNameValidation(groupContainer, anonymousSignerName))
                formCtrl.withValidation(KeyValidation(key, groupContainer))
                formCtrl.withValidation(RoleValidation(role, groupContainer))

                // Render the input fields of the selected workflow action
                groupContainer.render(
                    role,
                    block = WorkflowActionFields(
                        workflowResults = workflowResults,
                        formCtrl = formCtrl,
                        role = role,
                        signaturePadsByInputIndex = signaturePadsByInputIndex,
                        fileObj = fileObj,
                        filesToAdd = filesToAdd,
                        doc = doc,
                        signForm = signForm,
                        signFile = signFile,
                        signFilesByPlacementKey = signFilesByPlacementKey,
                    ),
                )
            }

            DocumentSignState.SIGN -> {
                // role.value is null when no role is chosen; requiresSignPlacement is called on the
                // nullable value. With placement, the next step is INSERT_SIGN, so the hint points
                // to "Weiter" rather than submitting.
                val needsPlacement = role.value.requiresSignPlacement()
                // The hint's action text is the only part that depends on needsPlacement; title
                // and description are fixed.
                groupContainer.documentStepHint(
                    title = i18n(groupContainer, "ui.forms.documentForms.stepHints.signTitle", "Workflowfelder ausfüllen"),
                    description = i18n(groupContainer, "ui.forms.documentForms.stepHints.signText", "Rolle und Standortzertifikat prüfen und die Workflowfelder ausfüllen."),
                    action = if (needsPlacement) {
                        i18n(groupContainer, "ui.forms.documentForms.stepHints.signNext", "Mit „Weiter“ zur Platzierung.")
                    } else {
                        i18n(groupContainer, "ui.forms.documentForms.stepHints.signSubmit", "Mit „Übernehmen“ signieren.")
                    },
                )
                // Error messages from formCtrl are shown above the additional data section of this
                // step.
                groupContainer.displayErrorMessages(formCtrl)

                groupContainer.h4(fomantic.ui.header.divider.horizontal).i18nText(
                    "ui.modals.signDocumentModal.additionalData",
                    "Zusatzdaten",
                )

                // The ref receives one KVar per input of the selected role, in input order,
                // including inputs whose kind adds no field; for a role with inputs Text, Sign and
                // Checkbox the list has three entries. It becomes null when no role is selected or
                // the role has no inputs.
                workflowResults.element = role.value?.inputs?.map { inputElement ->
                    val formResultVar =
                        KVar(
                            WorkflowInputResult(
                                inputElement.name,
                            ),
                        )

                    when (inputElement.kind) {
                        WorkflowInputKind.TextInput ->
                            groupContainer.div(fomantic.ui.field).new(
                                SignFormInputRenderer(inputElement, formResultVar),
                            )

                        WorkflowInputKind.SelectFromList ->
                            groupContainer.div(fomantic.ui.field).new(
                                SignFormSelectRenderer(inputElement, formResultVar),
                            )

                        WorkflowInputKind.ReceiptMail -> {
                            groupContainer.div(fomantic.ui.field).new(
                                ReceiptMailField(inputElement, formResultVar),
                            )
                            // ReceiptMail is the only kind here that adds a validator, checking
                            // the result value through SignEmailValidator.
                            formCtrl.withValidation(SignEmailValidator(formResultVar, groupContainer))
                        }

                        WorkflowInputKind.Checkbox -> {
                            val checkbox = inputElement.options?.checkboxInputOptions

                            // Initialize the result value with the default checked state.
                            val defaultChecked = checkbox?.defaultChecked ?: false
                            val checkedVar = KVar(defaultChecked)
                            // Writes "true" or "false" into the held result object directly, so an
                            // untouched checkbox still carries its default; it is set on the
                            // object rather than through the KVar, so no listener fires here.
                            formResultVar.value.value = defaultChecked.toString()

                            // Update the form result value when the checkbox checked state changes.
                            checkedVar.addListener(SignCheckedListener(formResultVar))

                            groupContainer.div(fomantic.ui.field).new(
                                SignCheckBoxRenderer(inputElement, checkedVar),
                            )
                        }

                        WorkflowInputKind.FileInput ->
                            groupContainer.div(fomantic.ui.field).new(
                                FileInputRow(
                                    input = inputElement,
                                    fileObj = fileObj,
                                    filesToAdd = filesToAdd,
                                    result = formResultVar,
                                ),
                            )

                        WorkflowInputKind.Sign -> {
                            // lets the user draw their signature
                            groupContainer.div(fomantic.ui.field).new(
                                SignatureDescriptionRow(inputElement),
                            )

                            // get the background image from the options
                            // default is null
                            val backgroundImage = inputElement.options?.signInputOptions?.backgroundImage
                            // The pad uses the background image from the sign options, which may
                            // be null, and a fixed pen colour.
                            val sigpad = inputSignatureElement(groupContainer, backgroundImage, "#002a7e")
                            val sigpadIdx = resolveInputIndex(role.value, inputElement, 0)
                            // Pads are stored by the resolved index, so two Sign inputs resolving
                            // to the same index leave only the later pad in the map.
                            signaturePadsByInputIndex[sigpadIdx] = sigpad
                            groupContainer.div(fomantic.ui.field).new(SignatureRow(sigpad))

                            // and display the signature buttons
                            groupContainer.div(fomantic.ui.field).new(
                                DocumentSignFormFileLoader(
                                    doc,
                                    fileObj,
                                    sigpad,
                                    inputElement,
                                    signForm,
                                    signFile,
                                    role,
                                    signFilesByPlacementKey,
                                ),
                            )

                            // For anonymous visitors a name input is also placed beside each
                            // signature pad.
                            if (getAuthenticatedUser(groupContainer.browser) == null) {
                                groupContainer.div(fomantic.ui.field).new(
                                    AnonymousNameInput(
                                        anonymousSignerName,
                                        anonymousNameInputId,
                                    ),
                                )
                            }
                        }

                        WorkflowInputKind.IntegerInput -> {
                            groupContainer.div(fomantic.ui.field).new(
                                WorkflowInputFieldBuilder(inputElement, formResultVar),
                            )
                        }

                        WorkflowInputKind.Hyperlink -> {
                            // Gives a string KVar view of the result's value, using an empty
                            // string as the default.
                            val valueKvar = formResultVar.propertyOrDefault(WorkflowInputResult::value, "")
                            // Random suffix keeps the element ids of several hyperlink inputs apart
                            val uid = "hl_" + Random.nextInt(Int.MAX_VALUE)
                            val scanQrTitle = i18n(groupContainer, "ui.forms.documentForms.hyperlink.scanQrTitle", "QR-Code scannen")
                            val closeLabel = i18n(groupContainer, "ui.forms.documentForms.hyperlink.scanQrClose", "Schließen")
                            // Hidden input bound to the result value
                            val hiddenBridge = groupContainer.input(InputType.hidden, attributes = mapOf("id" to "$uid-qr"))
                            // Binding the KVar carries values written into the hidden input, with
                            // id uid + "-qr", into this input's result. SignFormButtonCreator gets the
                            // same uid to address that element.
                            hiddenBridge.value = valueKvar
                            groupContainer.div(fomantic.ui.field).new(
                                SignFormButtonCreator(inputElement, valueKvar, scanQrTitle, uid, closeLabel),
                            )
                        }

                        else -> {}
                    }

                    // Returning the KVar makes it the list element for this input, whatever its
                    // kind.
                    formResultVar
                }

                // An empty 4rem block closes the step with spacing below the last field.
                groupContainer.div(mapOf("style" to "height: 4rem;"))
            }

            DocumentSignState.INSERT_SIGN -> {
                // The step navigation re-renders when placementStepIdx changes;
                // selectedPlacementInputs.element is read once here, so a later reassignment of
                // the ref only reaches it when this branch renders again.
                groupContainer.render(
                    placementStepIdx,
                    block = DocumentSignPlacementStepRenderer(
                        placementStepCount,
                        selectedPlacementInputs.element,
                    ),
                )

                groupContainer.displayErrorMessages(formCtrl)

                // Re-renders the placement view each time documentImageData changes;
                // workflowResults.element is passed as it stands now and is null if the sign step
                // produced no results.
                groupContainer.render(
                    documentImageData,
                    block = DocumentSignFieldRenderer(
                        placementStepIdx,
                        selectedPlacementInputs.element,
                        role,
                        placementCanvasRectsByInput,
                        signFilesByPlacementKey,
                        signFile,
                        workflowResults.element,
                        document,
                        signForm,
                        placementCoordinatesByInput,
                    ),
                )
            }

            else -> {}
        }
    }
}
