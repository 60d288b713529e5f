/*
 * Builds the kweb screens for document handling: page previews for placing a sketch, signature or
 * text, a QR-code doctag placement editor with PDF form fields, the upload form, and the signing
 * modal. Most builders turn a FileData's Base64 PDF into a page image data URL and put it in a
 * fixed-ratio box. Browser-side JavaScript reports canvas coordinates back through
 * executeWithCallback. documentSignForm creates KVars and Ref boxes that its listeners and
 * renderer share, and uses documentFormsScope to set the role and key. The placement helpers build
 * stable string keys so saved canvas rectangles and captured pad files can be found again per
 * workflow, role and input.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.PdfFormDocument
import de.qualelin.docsrv.asDataUrlImage
import de.qualelin.docsrv.buildSignatureRenderBytes
import de.qualelin.docsrv.extractFirstDocumentId
import de.qualelin.docsrv.extractFormFieldsFromPdf
import de.qualelin.docsrv.extractPdfFormDocument
import de.qualelin.docsrv.extractTextFromPdf
import de.qualelin.docsrv.getBase64AsDataUrl
import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.getQRCodeImageAsDataUrl
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.renderPdfAsImage
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.model.qrCodeContentUrl
import de.qualelin.docsrv.model.resolveDocumentFullText
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.docsrv.ui.buttonWithAsyncLoader
import de.qualelin.docsrv.ui.formControl
import de.qualelin.lib.generateRandomString
import de.qualelin.lib.model.PrivatePublicKeyPair
import de.qualelin.lib.toSha1HexString
import kotlin.jvm.internal.Ref
import kweb.ElementCreator
import kweb.div
import de.qualelin.docsrv.logger
import kweb.new
import kweb.p
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import de.qualelin.docsrv.gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.random.Random
import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.litote.kmongo.eq

/**
 * Background scope for the role and key updates that documentSignForm launches. Because of the
 * SupervisorJob, one failed launch does not cancel the others.
 */
internal val documentFormsScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
// Pragmatic email validator
internal val mailRegex = Regex("^[A-Za-z0-9+_.-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", RegexOption.IGNORE_CASE)

/**
 * True only if verification.signatureValidUntil exists, parses as an ISO date and is strictly
 * after today. A date equal to today, a missing value or a value that does not parse all give
 * false.
 */
private fun PrivatePublicKeyPair.isCurrentlyValid(today: LocalDate = LocalDate.now()): Boolean {
    val validUntil = verification?.signatureValidUntil ?: return false
    return runCatching { LocalDate.parse(validUntil).isAfter(today) }.getOrDefault(false)
}

/**
 * Parses created as an ISO LocalDateTime. A missing or unparseable value becomes
 * LocalDateTime.MAX, so minByOrNull prefers keys with a known creation time.
 */
private fun PrivatePublicKeyPair.createdSortKey(): LocalDateTime {
    return runCatching { LocalDateTime.parse(created ?: "") }.getOrDefault(LocalDateTime.MAX)
}

/**
 * Draws the PDF page with a movable sketch image on top. The PDF is rendered only when no image is
 * passed in, and in that case base64Content must be non-null or the !! throws.
 */
fun ElementCreator<*>.drawSketchElement(
    file: FileData,
    signFile: FileData,
    preComputedDocumentImg: String? = null,
    canvasStorageKey: String,
    initialCanvasRect: CanvasPlacementRect? = null,
    staticOverlays: List<CanvasPreviewOverlay> = emptyList(),
) {
    // Only compute documentImg if NOT provided
    val documentImg = preComputedDocumentImg ?: asDataUrlImage(renderPdfAsImage(file.base64Content!!))
    val signImg = signFile.base64Content
    // A missing sketch image logs an error and draws nothing, so the caller gets no preview
    // element at all.
    if (signImg == null) {
        logger.error("Sketch field image is empty (base64Content == null)")
        return
    }

    // The outer box is capped at 596px wide. The inner box keeps a 594/840 portrait ratio, so the
    // page image and the overlay scale together at any width.
    val mainNode = div()
    mainNode.setAttributeRaw("style", "width: 100%; max-width: 596px; margin: 0 auto;")
    mainNode.new {
        div().also { innerDiv ->
            innerDiv.setAttributeRaw(
                "style",
                "position: relative; width: 100%; background: #fff; overflow: hidden; aspect-ratio: 594/840; height: auto; min-height: 0;"
            )
            innerDiv.new(
                sketchElementPreview(
                    initialCanvasRect = initialCanvasRect,
                    staticOverlays = staticOverlays,
                    canvasStorageKey = canvasStorageKey,
                    documentImg = documentImg,
                    signImg = signImg
                )
            )
        }
    }
}

/**
 * Shows a positive note with an optional progress line above the header. The action text, when
 * given, follows the description after one space in the same paragraph.
 */
internal fun ElementCreator<*>.documentStepHint(
    title: String,
    description: String,
    action: String? = null,
    progress: String? = null,
) {
    val hint = div(fomantic.ui.positive.message)
    hint.setAttributeRaw("role", "note")
    hint.setAttributeRaw("style", "margin: 0 0 1.25rem; text-align: left; overflow-wrap: anywhere;")
    hint.new {
        // The progress line is rendered only when progress is non-null. The header and paragraph
        // are always present.
        progress?.let { div().setAttributeRaw("style", "font-size: 0.9em; font-weight: 600; margin-bottom: 0.4em;").text(it) }
        div(fomantic.header).text(title)
        p().text(listOfNotNull(description, action).joinToString(" "))
    }
}

/**
 * Lets the user place a doctag QR code on the first page and fill the PDF form fields, then sends
 * the result to onSubmit. A parse failure of the form fields only removes the field editor. A
 * missing preview image blocks submission when the confirm button is pressed.
 */
fun ElementCreator<*>.drawDoctagElement(
    file: FileData,
    pageSize: Float = 4.29F,
    qrCodeTarget: QrCodeTarget = QrCodeTarget.DIRECT_PDF,
    onSubmit: (FileData, String, Map<String, String>) -> Unit
) {
    // The doctag URL uses this instance's hostname plus a 16-character random segment, so every
    // call creates a new tag even for the same file.
    val doctag = "https://${db(this@drawDoctagElement).currentConfig.hostname}/d/${generateRandomString(16)}"
    val qrCodeContent = qrCodeContentUrl(doctag, qrCodeTarget)
    // DIRECT_PDF codes are rendered at 512px and any other target at 34px. Both are square, with
    // the same value for width and height.
    val qrCodeRenderSize = if (qrCodeTarget == QrCodeTarget.DIRECT_PDF) 512 else 34
    val doctagImg: String = getQRCodeImageAsDataUrl(qrCodeContent, qrCodeRenderSize, qrCodeRenderSize, 1)

    // Extract PDF form fields.
    val pdfFormDoc: PdfFormDocument? = runCatching {
        // The second argument is passed as true. Any exception is logged and turns pdfFormDoc into
        // null, so the field editor gets no form model.
        extractPdfFormDocument(file.base64Content!!, true)
    }.onFailure {
        logger.warn(it, PdfFormErrorMessage)
    }.getOrNull()

    val documentImg: String? = try {
        // Prefers the first page image the form parser already produced and renders the PDF only
        // as a fallback. A null here makes the confirm handler stop without submitting.
        pdfFormDoc?.pages?.firstOrNull()?.imageSrc
            ?: asDataUrlImage(renderPdfAsImage(file.base64Content!!))
    } catch (ex: Exception) {
        logger.warn(ex, drawDoctagDocumentImageWarning)
        null
    }
    // Store collected field values as simple KVars
    val formData: KVar<Map<String, KVar<String>>> = KVar(emptyMap())
    val wrapperNode = div()
    wrapperNode.addClasses("pdf-form-editor")
    // The generated id lets the JavaScript below find this node and read the editor object
    // attached to it as __pdfFormEditor.
    val wrapperId = wrapperNode.id
    // Adds the editor stylesheet. The ?v=2 query string is part of the URL the browser requests.
    element(
        "link",
        mapOf(
            "rel" to "stylesheet",
            "href" to "/ressources/pdf_form_editor.css?v=2"
        )
    )
    wrapperNode.new {
        div().also { pdfFormContentColumn ->
            pdfFormContentColumn.addClasses("pdf-form-layout")
            pdfFormContentColumn.new(PreviewAndFieldsContent(documentImg, pdfFormDoc, wrapperId, doctagImg, file, formData))
        }
    }

    div(fomantic.divider.hidden)
    buttonWithAsyncLoader(i18n("ui.forms.documentForms.drawDoctagForm.confirm", "Uebernehmen")) { onComplete ->
        if (documentImg == null) {
            logger.warn("Doctag placement submission blocked due to missing preview image")
            onComplete()
            return@buttonWithAsyncLoader
        }
        // Random id that pairs this script's callbackWs call with the handler registered in
        // executeWithCallback.
        val messageId = Random.nextInt()

        // Stores the QR canvas rectangle in localStorage, then converts canvas pixels to PDF page
        // units. For example, a page 595 wide on a 1190px canvas gives scaleX 0.5, so a QR x of
        // 200px is sent as 100. Without an editor page, the scale is 1 and raw canvas pixels are
        // sent.
        val code = """
            (function() {
                const qrCanvasRectStorageKey = 'docsrv.doctag.qrCanvasRect.v1';
                try {
                    const canvasRect = window.canvas0815.getQrCodeCanvasRect();
                    localStorage.setItem(qrCanvasRectStorageKey, JSON.stringify(canvasRect));
                } catch (err) {
                    console.warn('Failed to persist QR canvas rect', err);
                }
                const editor = document.getElementById('$wrapperId').__pdfFormEditor;
                const page = editor?.model.pages[0];
                const scaleX = page ? page.width / window.canvas0815.canvas.width : 1;
                const scaleY = page ? page.height / window.canvas0815.canvas.height : 1;
                callbackWs($messageId, {
                    x: scaleX * window.canvas0815.getQrCodePosition().x,
                    y: scaleY * window.canvas0815.getQrCodePosition().y,
                    sizeX: scaleX * window.canvas0815.getQrCodeSize().x,
                    sizeY: scaleY * window.canvas0815.getQrCodeSize().y,
                    formData: editor?.getValues() || null
                });
            })();
        """.trimIndent()

        // The handler gets the reported position, size and editor values together with the doctag
        // and QR data. onComplete is passed on so the button loader can be ended after processing.
        browser.executeWithCallback(code, messageId, QrPlacementHandler(
                formData,
                file,
                qrCodeContent,
                qrCodeTarget,
                pdfFormDoc,
                onSubmit,
                doctag,
                onComplete
            ))
    }
}

/**
 * Same layout as drawSketchElement, but the signature image is first rendered together with the
 * optional footer text. A blank signature does not abort: the preview still appears with a fixed
 * embedded PNG placeholder.
 */
fun ElementCreator<*>.drawSignElement(
    file: FileData,
    signFile: FileData,
    footerPreviewText: String? = null,
    preComputedDocumentImg: String? = null,
    canvasStorageKey: String,
    initialCanvasRect: CanvasPlacementRect? = null,
    staticOverlays: List<CanvasPreviewOverlay> = emptyList(),
) {
    // Only compute documentImg if NOT provided
    val documentImg = preComputedDocumentImg ?: asDataUrlImage(renderPdfAsImage(file.base64Content!!))
    val signImg = signFile.base64Content
    val signImgSrc = if (signImg.isNullOrBlank()) {
        logger.warn("Sign image is empty in preview; using transparent placeholder")
        "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mP8Xw8AAoMBgN0wwe0AAAAASUVORK5CYII="
    } else {
        // buildSignatureRenderBytes returns raw bytes. They are Base64-encoded again before being
        // wrapped as a data URL.
        getBase64AsDataUrl(Base64.getEncoder().encodeToString(buildSignatureRenderBytes(signImg, footerPreviewText)))
    }

    val mainNode = div()
    mainNode.setAttributeRaw("style", "width: 100%; max-width: 596px; margin: 0 auto;")
    mainNode.new {
        div().also { innerDiv ->
            innerDiv.setAttributeRaw(
                "style",
                "position: relative; width: 100%; background: #fff; overflow: hidden; aspect-ratio: 594/840; height: auto; min-height: 0;"
            )
            innerDiv.new(
                signElementPreview(
                    initialCanvasRect = initialCanvasRect,
                    staticOverlays = staticOverlays,
                    canvasStorageKey = canvasStorageKey,
                    documentImg = documentImg,
                    signImgSrc = signImgSrc
                )
            )
        }
    }
}

/**
 * Preview for placing a free text value. The text and footer go to the browser as one JSON object
 * rather than as an image.
 */
fun ElementCreator<*>.drawTextPlacementElement(
    file: FileData,
    textValue: String,
    footerPreviewText: String? = null,
    preComputedDocumentImg: String? = null,
    canvasStorageKey: String,
    initialCanvasRect: CanvasPlacementRect? = null,
    staticOverlays: List<CanvasPreviewOverlay> = emptyList(),
) {
    val documentImg = preComputedDocumentImg ?: asDataUrlImage(renderPdfAsImage(file.base64Content!!))
    // gson escapes quotes and control characters in the text. A null footer is sent as an empty
    // string, so the client always receives both keys.
    val textOverlayPayloadJson = gson.toJson(
        mapOf(
            "text" to textValue,
            "footerText" to (footerPreviewText ?: "")
        )
    )

    val mainNode = div()
    mainNode.setAttributeRaw("style", "width: 100%; max-width: 596px; margin: 0 auto;")
    mainNode.new {
        div().also { innerDiv ->
            innerDiv.setAttributeRaw(
                "style",
                "position: relative; width: 100%; background: #fff; overflow: hidden; aspect-ratio: 594/840; height: auto; min-height: 0;"
            )
            innerDiv.new(
                textPlacementPreview(
                    initialCanvasRect = initialCanvasRect,
                    staticOverlays = staticOverlays,
                    canvasStorageKey = canvasStorageKey,
                    documentImg = documentImg,
                    textOverlayPayloadJson = textOverlayPayloadJson
                )
            )
        }
    }
}

/**
 * Renders editable inputs for the PDF's form fields and returns the map of per-field KVars. It
 * returns null when the file has no content. It returns an empty map, and draws nothing, when the
 * PDF has no fields.
 */
fun ElementCreator<*>.renderDocumentInputFields(
    fileObj: FileData,
    initialValues: Map<String, String> = emptyMap(),
): Map<String, KVar<String>>? {
    val base64Content = fileObj.base64Content ?: return null
    // Sorting by fully qualified name gives a stable field order across renders, whatever order
    // the PDF lists them in.
    val fields = extractFormFieldsFromPdf(base64Content)
        .sortedWith(compareBy<PDField> {
            it.fullyQualifiedName
        })
    // This map is handed to DocumentFieldsRenderer as inputData, so the returned entries are
    // whatever that renderer adds to it.
    val fieldInputKVars = mutableMapOf<String, KVar<String>>()

    if (fields.isEmpty()) {
        return fieldInputKVars
    }

    // Display the fields
    div(fomantic.ui.info.message).new {
        div(fomantic.ui.header).text(i18n("ui.forms.documentForms.documentFormFields.title", "PDF form fields"))
        p().text(i18n("ui.forms.documentForms.documentFormFields.description", "Review detected fields and add desired values."))
        // The {count} placeholder is replaced after translation, so translated texts must keep
        // that token for the number to appear.
        p().text(i18n("ui.forms.documentForms.documentFormFields.count", "Detected fields: {count}").replace("{count}", fields.size.toString()))
    }

    formControl { form ->
        div(fomantic.ui.stackable.two.column.grid).new(
            DocumentFieldsRenderer(
                fields = fields,
                inputData = fieldInputKVars,
                initialValues = initialValues,
                form = form
            )
        )
    }

    logger.debug("Detected ${fields.size} PDF form fields")
    return fieldInputKVars
}

/**
 * Upload form whose content switches on formState, starting at UPLOAD. fileObj is a single shared
 * object that later steps fill in place, for example through prepareDocumentFromPdf.
 */
internal fun ElementCreator<*>.documentAddForm(documentObj: Document, onSaveClick: (FileData, Document) -> Unit) {
    val docuData = KVar(documentObj)
    val fileObj = FileData()
    val formState = KVar(
        DocumentAddState.UPLOAD
    )
    val error: KVar<String?> = KVar(null)
    val customDocumentName: KVar<String> = KVar("")
    // Loads every PDF template each time the form is built. These feed both the id-to-name options
    // and the initial selection.
    val processForms = db(this).pdfTemplates.find().toList()
    val templateOptions = processForms.associate { it._id to it.fileName }
    // With no templates, the select gets one entry with a null key showing a "none available"
    // text. selectedTemplateId is then null too.
    val templateSelectOptions: Map<String?, String> = if (templateOptions.isEmpty()) {
        mapOf(null to i18n("ui.forms.documentForms.documentAddForm.noTemplatesAvailable", "Keine Vorlagen vorhanden"))
    } else {
        templateOptions
    }
    val selectedTemplateId = KVar(processForms.firstOrNull()?._id)
    formControl { render(formState, DocumentAddFormContent(processForms, error, docuData, fileObj, customDocumentName, this@documentAddForm, formState, templateSelectOptions, selectedTemplateId, onSaveClick)) }
}

/**
 * Builds the signing modal. It chooses the role and key when the caller has not preset them, then
 * wires submit, error and final-submit listeners and renders the current DocumentSignState. All of
 * these share the KVars and Ref boxes created below, so a value one of them sets is seen by the
 * others.
 */
internal fun ElementCreator<*>.documentSignForm(
    doc: Document,
    modal: ModalView,
    state: KVar<DocumentSignState>,
    submitFlag: KVar<Boolean>,
    submitFinalFlag: KVar<Boolean>,
    role: KVar<WorkflowAction?>,
    key: KVar<PrivatePublicKeyPair?>,
    footerValidationMessage: KVar<String?>,
    placementStepIdx: KVar<Int>,
    placementStepCount: KVar<Int>,
    reloadAfterSign: Boolean = true,
    mirrorToRemote: Boolean = true,
    onSignFunc: (Document, Signature) -> Unit,
) {
    val docuData = KVar(doc)
    logger.info("[SIGN-MODAL] Opening for document: ${doc._id}, attachmentId: ${doc.attachmentId}")
    // A Ref box, so the renderer and handlers can replace the result list after construction. It
    // starts with a null element.
    val workflowResults = Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>()
    val filesToAdd = mutableListOf<FileData>()
    val anonymousSignerName: KVar<String> = KVar("")
    val anonymousNameInputId = "anonymous-name-${modal.id}"
    // Load the attachment file
    val foundFile = db(this).files.findOneById(doc.attachmentId!!)
    logger.info("[SIGN-MODAL] Loading file with ID: ${doc.attachmentId}, found: ${foundFile != null}, loaded file _id: ${foundFile?._id}")
    val attachmentFile = foundFile
        ?: throw IllegalStateException("Attachment file not found: ${doc.attachmentId}")
    val fileObj = KVar(attachmentFile)
    val signFile = KVar(FileData())
    val signFilesByPlacementKey = KVar<Map<String, FileData>>(emptyMap())

    // Starts as an empty list rather than null, so handlers can read it before any placement step
    // has been chosen.
    val selectedPlacementInputs = Ref.ObjectRef<List<WorkflowInput>>().apply { element = emptyList() }
    val placementCoordinatesByInput = KVar<Map<String, ImagePositionOnCanvas>>(emptyMap())
    val placementCanvasRectsByInput = KVar<Map<String, CanvasPlacementRect>>(emptyMap())
    val pageImg = KVar<Pair<FileData, String>?>(null)

    // Map für Signature Pads (Index -> Pad)
    val signaturePadsByInputIndex = mutableMapOf<Int, SignatureElement>()

    formControl { formCtrl ->
        if (role.value == null) {
            val hasWorkflow = doc.workflow?.actions != null

            if (hasWorkflow) {
                // Sequential signing: execute actions in order, skip already signed
                val isLoggedIn = getAuthenticatedUser(browser) != null
                val hostname = db(this).currentConfig.hostname
                val availableActionsForUser = doc.getAvailableWorkflowActions(isLoggedIn, hostname)

                // Find next unsigned action respecting workflow order
                val nextUnsignedAction = doc.workflow?.actions?.firstOrNull { action ->
                    // Check if action is already signed
                    doc.workflowStatus.none { (actionRole, signature) ->
                        actionRole == action.role && signature != null
                    }
                }

                // Only set if it's available for current user
                if (nextUnsignedAction != null && availableActionsForUser?.any { it.role == nextUnsignedAction.role } == true) {
                    // The first workflow action with no signed entry in workflowStatus is taken as
                    // next. An entry whose signature is null still counts as unsigned. The role is
                    // set only if the current user may act for it, so nobody skips ahead: with
                    // actions A then B and A unsigned, a user allowed only B gets no role.
                    documentFormsScope.launch(block = roleActionUpdate(role, nextUnsignedAction))
                }
            }
        }
        // A key is chosen only when the caller has not supplied one. The choice runs in the when
        // below.
        if (key.value == null) {
            val user = getAuthenticatedUser(browser)
            val selectedKeyId = user?.defaultKeyId

            val keys = db(this).keys.find().toList()
            val currentConfig = db(this).currentConfig
            val defaultKeyForAnonymous = currentConfig.security?.defaultKeyForAnonymousSubmissions
            // Among keys valid today, picks the one created earliest. Keys with an unparseable
            // creation time sort last.
            val oldestCurrentlyValidKey = keys.asSequence()
                .filter(oldestValidKeyFilter)
                .minByOrNull { it.createdSortKey() }

            // Branch order matters. For an anonymous user with a configured default, that key is
            // used only if it is valid today, otherwise the oldest valid key. A logged-in user's
            // default key id is matched without a validity check and may yield null. A single
            // stored key is used regardless of validity. In any other case, the oldest valid key
            // is used, or null if none is valid.
            val selectedKey = when {
                getAuthenticatedUser(browser) == null && defaultKeyForAnonymous != null -> {
                    keys.firstOrNull {
                        it._id == defaultKeyForAnonymous && it.isCurrentlyValid()
                    } ?: oldestCurrentlyValidKey
                }

                selectedKeyId != null -> keys.firstOrNull { it._id == selectedKeyId }
                keys.size == 1 -> keys.first() // Auto-select single key
                else -> oldestCurrentlyValidKey
            }

            // Launching on documentFormsScope assigns the key outside this build pass. A null
            // selectedKey is assigned as well.
            documentFormsScope.launch(block = keySelectUpdate(key, selectedKey))
        }

        // React to submit
        submitFlag.addListener(DocumentSignSubmitHandler(formCtrl, footerValidationMessage, role, submitFlag, workflowResults, selectedPlacementInputs, placementStepCount, placementStepIdx, placementCoordinatesByInput, this@formControl, placementCanvasRectsByInput, pageImg, state, anonymousSignerName, docuData, key, reloadAfterSign, modal, anonymousNameInputId, signFilesByPlacementKey, signaturePadsByInputIndex, signFile, this@documentSignForm, fileObj, mirrorToRemote, onSignFunc))

        // React to form error changes
        formCtrl.errors.addListener(errorsListener(footerValidationMessage, formCtrl, this@formControl, anonymousSignerName, anonymousNameInputId))

        // React to final submit
        submitFinalFlag.addListener(submitFinalFlagListener(formCtrl, footerValidationMessage, this@formControl, submitFinalFlag, anonymousSignerName, anonymousNameInputId, placementStepIdx, selectedPlacementInputs, role, placementCoordinatesByInput, placementCanvasRectsByInput, placementStepCount, docuData, key, workflowResults, signFile, signFilesByPlacementKey, fileObj, reloadAfterSign, modal, this@documentSignForm, mirrorToRemote, onSignFunc))

        // Re-renders the modal body on every state change. The renderer receives the same maps,
        // Refs and KVars as the listeners above, so placement data and pads it records are what
        // the submit handlers later read.
        render(state, DocumentSignFormStateRenderer(role, formCtrl, doc, key, workflowResults, placementStepIdx, pageImg, anonymousSignerName, anonymousNameInputId, signaturePadsByInputIndex, fileObj, filesToAdd, this@documentSignForm, signFile, signFilesByPlacementKey, placementStepCount, selectedPlacementInputs, placementCanvasRectsByInput, docuData, placementCoordinatesByInput))
    }
}

/**
 * Trims, then removes one trailing ".pdf" in any letter case. " Report.PDF " gives "Report", and
 * "a.pdf.pdf" gives "a.pdf".
 */
private fun removePdfSuffix(fileName: String): String {
    val trimmed = fileName.trim()
    return if (trimmed.lowercase().endsWith(".pdf")) {
        trimmed.dropLast(4)
    } else {
        trimmed
    }
}

/**
 * Uses rawName first, then fallbackName, then "dokument", and always appends a lowercase ".pdf".
 * For example, a blank rawName with fallback "Scan.PDF" gives "Scan.pdf", and two nulls give
 * "dokument.pdf".
 */
internal fun ensurePdfFileName(rawName: String?, fallbackName: String?): String {
    val fallbackBase = removePdfSuffix(fallbackName.orEmpty()).ifBlank { "dokument" }
    val baseName = removePdfSuffix(rawName.orEmpty()).ifBlank { fallbackBase }
    return "$baseName.pdf"
}

/**
 * Fills fileObj and the document from an uploaded PDF given as Base64 in data, then moves the add
 * form to its next state. A doctag for this host goes to SAVE, no doctag goes to INSERT_DOCTAG,
 * and a doctag for a foreign host sets errorMsg and leaves the state unchanged.
 */
internal fun prepareDocumentFromPdf(
    fileObj: FileData,
    customDocumentName: KVar<String>,
    document: KVar<Document>,
    creator: ElementCreator<*>,
    errorMsg: KVar<String?>,
    state: KVar<DocumentAddState>,
    fileName: String,
    contentType: String,
    data: String
) {
    // Any exception while reading the doctag is logged and treated as "no doctag", so a broken QR
    // code leads to INSERT_DOCTAG instead of an error.
    val extractedDocId: DocumentId? = try {
        extractFirstDocumentId(data)?.documentId
    } catch (ex: Exception) {
        logger.error(ex, prepareDocumentFromPdfIdError)
        logger.error("Failed to extract document id. Assume no document id is present")
        null
    }

    logger.info("Has doctag? ${extractedDocId != null}. Full url ${extractedDocId?.fullUrl}")

    // Derive file name base from filename (strip .pdf/.PDF) and always store .pdf
    val pdfFileNameBase = ensurePdfFileName(fileName, fileObj.name)
    fileObj.name = pdfFileNameBase
    // Show same base in modal name input
    customDocumentName.value = removePdfSuffix(fileName)
    fileObj.contentType = contentType
    fileObj.base64Content = data
    // The id is the SHA-1 hex of the Base64 text, so uploading identical content yields the same
    // _id.
    fileObj._id = data.toSha1HexString()

    // Extract full text from PDF
    val extractedFullText = try {
        // Text extraction failures leave an empty string, which is still passed on to
        // resolveDocumentFullText.
        extractTextFromPdf(data)
    } catch (ex: Exception) {
        logger.error(ex, extractedTextError)
        ""
    }
    document.value.fullText = resolveDocumentFullText(
        null,
        extractedFullText
    )

    // Reject if Doctag exists but points to a different hostname than the current instance
    if (extractedDocId != null && extractedDocId.hostname != db(creator).currentConfig.hostname) {
        logger.warn("Detected doctag for foreign instance: ${extractedDocId.fullUrl} (current: ${db(creator).currentConfig.hostname})")
        errorMsg.value = creator.i18n("ui.forms.documentForms.documentAddForm.foreignInstanceError", "Der QR‑Code verweist auf eine andere Instanz ({hostname}). Der Import ist nicht erlaubt.")
            .replace("{hostname}", extractedDocId.hostname)
        return
    }

    if (extractedDocId != null) {
        document.value.url = extractedDocId.fullUrl
    }

    // A recognised doctag goes straight to SAVE. Otherwise the user is sent to place a new doctag.
    state.value = if (extractedDocId != null) {
        DocumentAddState.SAVE
    } else {
        DocumentAddState.INSERT_DOCTAG
    }
}

/**
 * Gemeinsamer Abschluss nach erfolgreichem Signieren.
 * Wartet auf die Rückmeldung des Browsers, ruft dann onSignFunc auf und
 * lädt die Seite optional neu.
 *
 * @param shouldReload Wenn true, wird die Seite danach neu geladen.
 */
internal fun ElementCreator<*>.completeSignInBrowserContext(
    onSignFunc: (Document, Signature) -> Unit,
    doc: Document,
    signature: Signature,
    shouldReload: Boolean
) {
    // Positive random id in 1..Int.MAX_VALUE-1. It is also the key of the per-window guard below.
    val msgId = Random.nextInt(1, Int.MAX_VALUE)
    // The window-level map records each id, so callbackWs for that id fires only once in that page
    // even if the script runs again.
    browser.executeWithCallback(
        """
            window.__docsrvPostSignCallbacks = window.__docsrvPostSignCallbacks || {};
            if (!window.__docsrvPostSignCallbacks['$msgId']) {
                window.__docsrvPostSignCallbacks['$msgId'] = true;
                callbackWs($msgId, {completed: true});
            }
            """.trimIndent(),
        msgId
    ) {
        onSignFunc(doc, signature)
        if (shouldReload) {
            // The signed document id goes to sessionStorage before the reload, so it is still
            // available to the page after it reloads.
            browser.doc.body.execute(
                "sessionStorage.setItem('lastSignedDocId', '${doc._id}'); location.reload();",
            )
        }
    }
}

/**
 * Uses the hostname from the document's own doctag URL when it is a valid DocumentId, otherwise
 * this instance's hostname. Placement keys therefore stay tied to the issuing host.
 */
private fun ElementCreator<*>.currentIssuerHostname(docu: KVar<Document>): String {
    val documentUrl = docu.value.url
    return if (!documentUrl.isNullOrBlank() && DocumentId.isValid(documentUrl)) {
        DocumentId.parse(documentUrl).hostname
    } else {
        db(this).currentConfig.hostname
    }
}

/**
 * URL-safe Base64 without padding, for example "ab" becomes "YWI". That alphabet never contains
 * "|", so segments cannot break the separator used in placementStorageKey.
 */
private fun encodeStorageKeySegment(value: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray(Charsets.UTF_8))

/**
 * Finds the input's position in the action's inputs. It tries object identity first, so that two
 * equal but distinct inputs [s1, s2] give 1 for s2, where indexOf would give 0. It then tries
 * equality, and finally falls back to stepIdx, which is always the result for a null input.
 */
internal fun resolveInputIndex(
    role: WorkflowAction?,
    input: WorkflowInput?,
    stepIdx: Int
): Int {
    val actionInputs = role?.inputs.orEmpty()
    val identityIndex = actionInputs.indexOfFirst { candidate -> candidate === input }
    if (identityIndex >= 0) return identityIndex
    val equalIndex = if (input == null) -1 else actionInputs.indexOf(input)
    if (equalIndex >= 0) return equalIndex
    return stepIdx
}

/**
 * Builds a per-input key such as "step|1|Sign|Sig" for index 1, kind Sign and name " Sig ". With a
 * null input, the key becomes "step|<stepIdx>|Unknown|unnamed-input".
 */
internal fun placementMapKey(
    role: WorkflowAction?,
    input: WorkflowInput?,
    stepIdx: Int
): String {
    val inputIndex = resolveInputIndex(role, input, stepIdx)
    val kind = input?.kind?.name ?: "Unknown"
    val inputName = input?.name?.trim().orEmpty().ifBlank { "unnamed-input" }
    return "step|$inputIndex|$kind|$inputName"
}

/**
 * Joins fixed prefixes with encoded issuer, workflow, role and placement segments. The role
 * segment comes from the role KVar, while the placement segment uses the action argument.
 * TextInput uses "v3" and all other kinds use "v2", so text placements never share stored
 * rectangles with other kinds.
 */
internal fun placementStorageKey(
    docu: KVar<Document>,
    role: KVar<WorkflowAction?>,
    fc: ElementCreator<*>,
    action: WorkflowAction?,
    input: WorkflowInput?,
    stepIdx: Int
): String {
    val workflowFingerprint = encodeStorageKeySegment(docu.value.workflow?._id ?: "embedded")
    val roleFingerprint = encodeStorageKeySegment(role.value?.role ?: "unknown-role")
    val placementFingerprint = encodeStorageKeySegment(placementMapKey(action, input, stepIdx))
    val issuerFingerprint = encodeStorageKeySegment(fc.currentIssuerHostname(docu))
    val version = if (input?.kind == WorkflowInputKind.TextInput) "v3" else "v2"
    return listOf(
        "docsrv",
        "sign-placement",
        version,
        issuerFingerprint,
        workflowFingerprint,
        roleFingerprint,
        placementFingerprint
    ).joinToString("|")
}

/**
 * Anonymous users are skipped. The in-memory user is updated first, and the database write happens
 * only if the user has an _id.
 */
internal fun ElementCreator<*>.persistUserCanvasPlacementPreference(
    storageKey: String,
    rect: CanvasPlacementRect
) {
    val user = getAuthenticatedUser(browser) ?: return
    val currentPreferences = user.canvasPlacementPreferences ?: emptyMap()
    val updatedPreferences = currentPreferences + (storageKey to rect)
    user.canvasPlacementPreferences = updatedPreferences.toMutableMap()

    val userId = user._id ?: return
    // The whole preference map is rebuilt and written with $set. The stored field is replaced with
    // the merged map rather than patched per key.
    val preferencesDoc = org.bson.Document()
    updatedPreferences.forEach { (key, value) ->
        preferencesDoc.append(
            key,
            org.bson.Document()
                .append("x", value.x)
                .append("y", value.y)
                .append("sizeX", value.sizeX)
                .append("sizeY", value.sizeY)
        )
    }
    db(this@persistUserCanvasPlacementPreference).users.updateOne(
        User::_id eq userId,
        org.bson.Document("\$set", org.bson.Document("canvasPlacementPreferences", preferencesDoc))
    )
}

/**
 * Footer text is the localized role label, if non-blank, followed by a "yyyy-MM-dd HH:mm"
 * timestamp, with three spaces between them. Without a label, only the timestamp is returned.
 */
internal fun ElementCreator<*>.placementFooterText(
    role: KVar<WorkflowAction?>,
    now: LocalDateTime = LocalDateTime.now()
): String {
    val footerRoleLabel = role.value?.roleTranslations.getForLocale(
        getSessionLanguage(browser),
        role.value?.role
    )?.takeIf { it.isNotBlank() }
    val timestamp = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    return listOfNotNull(footerRoleLabel, timestamp).joinToString("   ")
}

internal fun ElementCreator<*>.registerPadCapture(
    signFile: KVar<FileData>,
    role: KVar<WorkflowAction?>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    pad: SignatureElement,
    input: WorkflowInput,
    mergeSignatureBackground: Boolean
) {
    // Each completed stroke fetches the pad content again, so the callback sees the latest full
    // drawing after every stroke.
    pad.onEndDraw {
        pad.fetchContent(padFetchCallback(mergeSignatureBackground, signFile, role, input, signFilesByPlacementKey))
    }
}

/**
 * Saves the captured pad file of every Sign or SketchField input and stores its id in the matching
 * result. It does nothing when no role or no result list is set.
 */
internal fun ElementCreator<*>.persistPadInputFiles(
    role: KVar<WorkflowAction?>,
    workflowResults: List<KVar<WorkflowInputResult>>?,
    signFilesByPlacementKey: KVar<Map<String, FileData>>
) {
    val workflow = role.value ?: return
    val results = workflowResults ?: return
    workflow.inputs.orEmpty().forEachIndexed { index, wi ->
        if (wi.kind == WorkflowInputKind.Sign || wi.kind == WorkflowInputKind.SketchField) {
            // The loop index is passed as stepIdx. Since resolveInputIndex finds the same instance
            // by identity, the key matches the one built for that input elsewhere.
            val key = placementMapKey(workflow, wi, index)
            signFilesByPlacementKey.value[key]?.let { file ->
                // Save file to database
                db(this@persistPadInputFiles).files.save(file)

                // Set fileId in result
                val result = results.getOrNull(index)?.value
                if (result != null) {
                    result.fileId = file._id
                }
            }
        }
    }
}

/**
 * Marks invalid inputs in red in the browser. For anonymous users, a blank signer name also marks
 * the name input.
 */
internal fun updateRequiredFieldHighlighting(
    fc: FormControl,
    form: ElementCreator<*>,
    anonymousSignerName: KVar<String>,
    anonymousNameInputId: String
) {
    val invalidIds = fc.invalidInputElementIds.value.toMutableSet()
    if (getAuthenticatedUser(form.browser) == null && anonymousSignerName.value.trim().isBlank()) {
        invalidIds.add(anonymousNameInputId)
    }
    // gson produces a quoted JSON array, so the ids can be inserted into the script as a literal.
    val invalidIdsJson = gson.toJson(invalidIds.toList())
    // The script first clears all earlier markers and then marks the current ids, so fixed fields
    // lose their highlight. Ids not found in the page are skipped.
    form.browser.execute(
        """
                (function() {
                    var previous = document.querySelectorAll('.dt-required-error');
                    previous.forEach(function(el) {
                        el.classList.remove('dt-required-error');
                        el.style.borderColor = '';
                        el.style.boxShadow = '';
                    });

                    var ids = $invalidIdsJson;
                    ids.forEach(function(id) {
                        var el = document.getElementById(id);
                        if (!el) { return; }
                        el.classList.add('dt-required-error');
                        el.style.borderColor = '#db2828';
                        el.style.boxShadow = '0 0 0 1px #db2828 inset';
                    });
                })();
                """.trimIndent()
    )
}

/** Keeps the keys that are valid today; documentSignForm picks the oldest of them. */
internal val oldestValidKeyFilter: (PrivatePublicKeyPair) -> Boolean = { it.isCurrentlyValid() }
