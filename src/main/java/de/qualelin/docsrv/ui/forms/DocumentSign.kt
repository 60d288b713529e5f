/*
 * Builds the steps of the document sign dialog and carries them through to a signed, marked PDF.
 * The role and key selections, the pad drawings and the placed rectangles live in KVars that are
 * shared between the steps. Entries for one input and step are stored under the same
 * placementMapKey. The placement listener asks the browser's canvas for the placed rectangle and
 * stores it as page fractions, then advances one step at a time. After the last step it draws
 * every placed mark onto the first page, saves that PDF as the document's attachment and commits
 * the signature in a coroutine. Marks exist only for inputs whose placement was recorded in an
 * earlier step, so the steps must run in order.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.buildSignatureRenderBytes
import de.qualelin.docsrv.encodeBase64
import de.qualelin.docsrv.loadPdf
import de.qualelin.docsrv.fromDataUrl
import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.gson
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.logger
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentSignRequest
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.getAuthenticatedUser
import de.qualelin.docsrv.model.getSessionLanguage
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.propertyOrDefault
import de.qualelin.docsrv.ui.BasicFormInput
import de.qualelin.docsrv.ui.FormControl
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.SignatureElement
import de.qualelin.docsrv.ui.formInput
import de.qualelin.lib.generateRandomString
import de.qualelin.lib.model.PrivatePublicKeyPair
import de.qualelin.lib.toSha1HexString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kweb.DivElement
import kweb.ElementCreator
import kweb.InputType
import kweb.div
import kweb.label
import kweb.li
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.span
import kweb.state.KVar
import kweb.ul
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import kotlin.random.Random

/** The steps of the sign dialog: role and key, the role's inputs, the placements on the page. */
enum class DocumentSignState { GENERAL_DATA, SIGN, INSERT_SIGN }

/** A placed element as fractions of the page's width and height, from its top left corner. */
data class ImagePositionOnCanvas(val x: Float, val y: Float, val width: Float, val height: Float)

/** An element placed in an earlier step, drawn fixed under the movable one (kind "image" or "text"). */
class CanvasPreviewOverlay(
    val kind: String,
    val placement: CanvasPlacementRect,
    val text: String? = null,
    val footer: String? = null,
    val imageSrc: String? = null,
)

/**
 * Returns the assignment as a coroutine block for the caller to launch; the role does not change
 * until that block runs.
 */
internal fun roleActionUpdate(role: KVar<WorkflowAction?>, action: WorkflowAction): suspend CoroutineScope.() -> Unit =
    { role.value = action }

/**
 * Like roleActionUpdate; passing null as selectedKey clears the chosen key when the block runs.
 */
internal fun keySelectUpdate(key: KVar<PrivatePublicKeyPair?>, selectedKey: PrivatePublicKeyPair?): suspend CoroutineScope.() -> Unit =
    { key.value = selectedKey }

/** Clears the footer message once the form has no errors, and marks the fields that still fail. */
internal fun errorsListener(
    footerValidationMessage: KVar<String?>,
    formControl: FormControl,
    formControlElement: ElementCreator<*>,
    anonymousSignerName: KVar<String>,
    anonymousNameInputId: String,
): (List<String>, List<String>) -> Unit = { _, errors ->
    if (errors.isEmpty()) footerValidationMessage.value = null
    updateRequiredFieldHighlighting(formControl, formControlElement, anonymousSignerName, anonymousNameInputId)
}

/**
 * Keeps the pad's drawing as the input's sign file. With [mergeSignatureBackground], the input's background image
 * (a data URL) is drawn under it, as the pad shows it.
 */
internal fun padFetchCallback(
    mergeSignatureBackground: Boolean,
    signFile: KVar<FileData>,
    role: KVar<WorkflowAction?>,
    input: WorkflowInput,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
): (Map<String, FileData?>) -> Unit = { files ->
    files.values.firstNotNullOfOrNull { it }?.let { drawn ->
        val background = input.options?.signInputOptions?.backgroundImage?.takeIf { mergeSignatureBackground && it.startsWith("data:") }
        // Only the first non-null file from the pad is used, and nothing changes if all are null;
        // the background is merged only when merging is enabled and the option holds a data URL.
        val file = if (background == null) drawn else drawn.withBackground(background)
        // The same file is kept as the single sign file and under the input's placement key built
        // with index 0, where the final step looks for it first.
        signFile.value = file
        signFilesByPlacementKey.value = signFilesByPlacementKey.value + (placementMapKey(role.value, input, 0) to file)
    }
}

private fun FileData.withBackground(backgroundDataUrl: String): FileData {
    // The drawing's Base64 content is decoded into an image whose size fixes the size of the
    // merged result.
    val drawing = ImageIO.read(Base64.getDecoder().decode(base64Content).inputStream())
    // If the background bytes cannot be read as an image, the drawing is returned unmerged.
    val background = ImageIO.read(Base64.getDecoder().decode(backgroundDataUrl.fromDataUrl().second).inputStream()) ?: return this
    val merged = BufferedImage(drawing.width, drawing.height, BufferedImage.TYPE_INT_ARGB)
    // "contain": the whole background, centred, as the pad's CSS shows it
    val scale = minOf(drawing.width.toDouble() / background.width, drawing.height.toDouble() / background.height)
    // Example: a 400x200 drawing over an 800x800 background gives scale min(0.5, 0.25) = 0.25, so
    // w = h = 200, drawn at x = (400-200)/2 = 100, y = 0.
    val (w, h) = (background.width * scale).toInt() to (background.height * scale).toInt()
    merged.createGraphics().apply {
        drawImage(background, (drawing.width - w) / 2, (drawing.height - h) / 2, w, h, null)
        // The drawing is painted last, so its strokes stay on top of the background.
        drawImage(drawing, 0, 0, null)
        dispose()
    }
    val content = encodeBase64 { ImageIO.write(merged, "png", it) }
    // The new file's id is the SHA-1 hex of its Base64 content; the name is kept and the type
    // becomes PNG.
    return FileData(content.toSha1HexString(), name, "image/png", content)
}

/**
 * Gson target for the browser's reply: the placed rectangle in canvas pixels and the canvas size;
 * rect stays null when no canvas exists.
 */
private class PlacedCanvas(val rect: CanvasPlacementRect?, val width: Float, val height: Float)

/**
 * The placement step's "Weiter": reads the rectangle placed on the page, keeps it (and the signed-in user's
 * preference), and goes on to the next step; after the last one the document is signed with the marks drawn in.
 */
internal fun submitFinalFlagListener(
    formControl: FormControl,
    footerValidationMessage: KVar<String?>,
    formControlElement: ElementCreator<*>,
    submitFinalFlag: KVar<Boolean>,
    anonymousSignerName: KVar<String>,
    anonymousNameInputId: String,
    placementStepIdx: KVar<Int>,
    selectedPlacementInputs: Ref.ObjectRef<List<WorkflowInput>>,
    role: KVar<WorkflowAction?>,
    placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>,
    placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    placementStepCount: KVar<Int>,
    document: KVar<Document>,
    key: KVar<PrivatePublicKeyPair?>,
    workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    signFile: KVar<FileData>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
    fileObj: KVar<FileData>,
    reloadAfterSign: Boolean,
    modal: ModalView,
    documentSignFormElement: ElementCreator<*>,
    mirrorToRemote: Boolean,
    onSignFunc: (Document, Signature) -> Unit,
): (Boolean, Boolean) -> Unit = listener@{ _, submit ->
    if (!submit) return@listener
    /**
     * On invalid fields the footer shows the number of open errors, and the flag is reset so that
     * the next submit is a fresh change.
     */
    if (!formControl.isValid()) {
        footerValidationMessage.value = i18n(formControlElement, "ui.modals.signDocumentModal.validationFooterHint", "Bitte Pflichtfelder prüfen ({count} offen).")
            .replace("{count}", formControl.errors.value.size.toString())
        updateRequiredFieldHighlighting(formControl, formControlElement, anonymousSignerName, anonymousNameInputId)
        submitFinalFlag.value = false
        return@listener
    }
    /**
     * The step index picks the input for this step; with no input at that index the key is built
     * from a null input.
     */
    val stepIdx = placementStepIdx.value
    val input = selectedPlacementInputs.element.getOrNull(stepIdx)
    val mapKey = placementMapKey(role.value, input, stepIdx)
    /**
     * A random positive id ties the browser's reply to this callback.
     */
    val callbackId = Random.nextInt(1, Int.MAX_VALUE)
    /**
     * The script reads the global canvas0815; without it, it replies with width and height 0,
     * which the check below rejects.
     */
    formControlElement.browser.executeWithCallback(
        """
        (function() {
            var c = window.canvas0815;
            callbackWs($callbackId, c ? { rect: c.getQrCodeCanvasRect(), width: c.canvas.width, height: c.canvas.height } : { width: 0, height: 0 });
        })();
        """.trimIndent(), callbackId
    ) { data ->
        val placed = gson.fromJson(data.toString(), PlacedCanvas::class.java)
        val rect = placed.rect
        // A missing rectangle or a zero-sized canvas stops the step with a message and leaves the
        // stored placements unchanged.
        if (rect == null || placed.width <= 0f || placed.height <= 0f) {
            footerValidationMessage.value = i18n(formControlElement, "ui.modals.signDocumentModal.placementMissing", "Die Platzierung konnte nicht gelesen werden.")
            submitFinalFlag.value = false
            return@executeWithCallback
        }
        // Example: rect x=150, y=100, sizeX=300, sizeY=60 on a 600x800 canvas is stored as
        // fractions (0.25, 0.125, 0.5, 0.075).
        placementCanvasRectsByInput.value = placementCanvasRectsByInput.value + (mapKey to rect)
        placementCoordinatesByInput.value = placementCoordinatesByInput.value +
            (mapKey to ImagePositionOnCanvas(rect.x / placed.width, rect.y / placed.height, rect.sizeX / placed.width, rect.sizeY / placed.height))
        // The rectangle is stored as a preference under a key derived from the document, role,
        // input and step, for later placement.
        documentSignFormElement.persistUserCanvasPlacementPreference(
            placementStorageKey(document, role, documentSignFormElement, role.value, input, stepIdx), rect
        )
        // Example: with 3 steps, indexes 0 and 1 advance to the next step; index 2 goes on to
        // signing.
        if (stepIdx < placementStepCount.value - 1) {
            submitFinalFlag.value = false
            placementStepIdx.value = stepIdx + 1
            return@executeWithCallback
        }
        // The last placement: sign as DocumentSignSubmitHandler does without placements
        val user = getAuthenticatedUser(formControlElement.browser)
        val noAuthText = i18n(formControlElement, "ui.modals.signDocumentModal.noAuthenticationMessage", "ohne Login")
        val anonymousName = anonymousSignerName.value.trim()
        // The signer name is the user's first and last name, else the no-login text with the typed
        // name, else the no-login text alone.
        val signedByName = when {
            user != null -> "${user.firstName} ${user.lastName}"
            anonymousName.isNotEmpty() -> "$noAuthText / $anonymousName"
            else -> noAuthText
        }
        // The pad files are persisted before the signature is built from the current document, the
        // role and the input results.
        documentSignFormElement.persistPadInputFiles(role, workflowResults.element, signFilesByPlacementKey)
        val newSignature = document.value.makeSignature(key.value!!, role.value?.role, workflowResults.element?.map { it.value }, signedByName)
        val footer = documentSignFormElement.placementFooterText(role)
        // Inputs without a stored position give no mark; a pad image falls back to the single sign
        // file when no per-key file exists, and kinds other than text, sign and sketch are
        // dropped.
        val marks = selectedPlacementInputs.element.mapIndexedNotNull { idx, placedInput ->
            val placedKey = placementMapKey(role.value, placedInput, idx)
            val position = placementCoordinatesByInput.value[placedKey] ?: return@mapIndexedNotNull null
            val padImage = { (signFilesByPlacementKey.value[placedKey] ?: signFile.value).base64Content }
            when (placedInput.kind) {
                WorkflowInputKind.TextInput -> PlacedMark(position, text = workflowResults.element
                    ?.getOrNull(resolveInputIndex(role.value, placedInput, idx))?.value?.value.orEmpty(), footer = footer)
                WorkflowInputKind.Sign -> padImage()?.let { PlacedMark(position, png = buildSignatureRenderBytes(it, footer)) }
                WorkflowInputKind.SketchField -> padImage()?.let { PlacedMark(position, png = Base64.getDecoder().decode(it)) }
                else -> null
            }
        }
        // The coroutine works on a copy, so the dialog can close and the flag can be reset first.
        val doc = document.value.copy()
        modal.close()
        submitFinalFlag.value = false
        documentFormsScope.launch {
            // Prefers the stored attachment and falls back to the file held in the form when the
            // lookup finds none.
            val pdf = formControlElement.db().files.findOneById(doc.attachmentId!!) ?: fileObj.value
            // The marked PDF is saved as a new file, and the copied document points to it before
            // the signature is committed.
            val marked = drawPlacedMarks(pdf.base64Content!!, marks)
            val markedFile = FileData(marked.toSha1HexString(), pdf.name, "application/pdf", marked)
            formControlElement.db().files.save(markedFile)
            doc.attachmentId = markedFile._id
            DocumentSignCommit(doc, newSignature, formControlElement, mirrorToRemote, reloadAfterSign, documentSignFormElement, onSignFunc)(this)
        }
    }
}

/** A mark for the page: a PNG, or a text with its footer line, at [position]. */
internal class PlacedMark(val position: ImagePositionOnCanvas, val png: ByteArray? = null, val text: String? = null, val footer: String? = null)

/** The PDF (Base64) with [marks] drawn onto its first page, as Base64. */
internal fun drawPlacedMarks(base64Pdf: String, marks: List<PlacedMark>): String =
    loadPdf(base64Pdf).use { pdf ->
        val page = pdf.getPage(0)
        /**
         * Positions are taken relative to the crop box, the visible page area.
         */
        val box = page.cropBox
        /**
         * Appends to the page's existing content; the last two flags compress the stream and reset
         * the graphics state, so earlier transforms on the page do not move the marks.
         */
        PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
            marks.forEach { mark ->
                val p = mark.position
                // Example: on a 595x842 crop box, fractions 0.5 x 0.075 give a mark of 297.5 x
                // 63.15 points.
                val (width, height) = p.width * box.width to p.height * box.height
                // A text mark is rendered to a PNG of the box's size, so both kinds are drawn the
                // same way.
                val png = mark.png ?: textMarkPng(mark.text.orEmpty(), mark.footer, width, height)
                val image = PDImageXObject.createFromByteArray(pdf, png, "mark")
                // PDF y grows upward, so the bottom edge is the top minus (y + height); example:
                // y=0.125, height=0.075 on a box from 0 to 842 gives 842 - 0.2*842 = 673.6.
                stream.drawImage(image, box.lowerLeftX + p.x * box.width, box.upperRightY - (p.y + p.height) * box.height, width, height)
            }
        }
        /**
         * Returns the saved PDF as Base64.
         */
        encodeBase64 { pdf.save(it) }
    }

/** The text fitted into the box as canvas0815 draws it: lines filling the height, the footer smaller below. */
private fun textMarkPng(text: String, footer: String?, width: Float, height: Float): ByteArray {
    // Renders at four pixels per point so that the text stays sharp when the PDF scales the image
    // down to the box.
    val scale = 4f
    val image = BufferedImage(maxOf(1, (width * scale).toInt()), maxOf(1, (height * scale).toInt()), BufferedImage.TYPE_INT_ARGB)
    image.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val lines = text.split('\n')
        // Font size fills the height with the lines plus 0.7 of a line for a footer, at 1.2 line
        // spacing; example: 120 px height, 2 lines and a footer give 120 / 2.7 / 1.2 ≈ 37.
        var size = image.height / (lines.size + if (footer.isNullOrBlank()) 0f else 0.7f) / 1.2f
        font = Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(size)
        val widest = lines.maxOf { fontMetrics.stringWidth(it) }
        // If the widest line is wider than the image, the size shrinks by that ratio so that the
        // widest line fits.
        if (widest > image.width) size = size * image.width / widest
        font = font.deriveFont(size)
        color = Color.BLACK
        // Each baseline is the line's offset at 1.2 line spacing plus the ascent, so the first
        // line starts at the top edge.
        lines.forEachIndexed { i, line -> drawString(line, 0f, i * size * 1.2f + fontMetrics.ascent) }
        if (!footer.isNullOrBlank()) {
            // The footer goes below the last line, in grey at 0.6 of the text size.
            font = font.deriveFont(size * 0.6f)
            color = Color(0x55, 0x55, 0x55)
            drawString(footer, 0f, lines.size * size * 1.2f + fontMetrics.ascent)
        }
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Stores [signature] on the document, and with [mirrorToRemote] also a sign request; then ends in the browser. */
internal fun DocumentSignCommit(
    doc: Document,
    signature: Signature,
    formControlElement: ElementCreator<*>,
    mirrorToRemote: Boolean,
    reloadAfterSign: Boolean,
    documentSignFormElement: ElementCreator<*>,
    onSignFunc: (Document, Signature) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    val db = formControlElement.db()
    doc.signatures = doc.signatures.orEmpty() + signature
    db.documents.save(doc)
    if (mirrorToRemote) {
        // The sign request gets a random 24-character id, the document's URL, the signature and
        // the current time in milliseconds.
        db.signRequests.save(DocumentSignRequest(generateRandomString(24), doc.url, signature, System.currentTimeMillis()))
    }
    logger.info("[SIGN] Document ${doc._id} signed as ${signature.role}")
    documentSignFormElement.completeSignInBrowserContext(onSignFunc, doc, signature, reloadAfterSign)
}

/** The first step's hint: which role is signed, and what comes next. */
internal object RoleSelectRenderer : (ElementCreator<*>, WorkflowAction?) -> Unit {
    override fun invoke(creator: ElementCreator<*>, action: WorkflowAction?) {
        // Without a role label from the lookup, no hint is shown.
        val roleLabel = action?.roleTranslations.getForLocale(creator.browser.getSessionLanguage(), action?.role) ?: return
        creator.documentStepHint(
            title = creator.i18n("ui.forms.documentForms.stepHints.generalTitle", "Rolle und Standortzertifikat wählen"),
            description = creator.i18n("ui.forms.documentForms.stepHints.generalRole", "Sie signieren als „{role}“.").replace("{role}", roleLabel),
            action = creator.i18n("ui.forms.documentForms.stepHints.generalNext", "Mit „Weiter“ zu den Workflowfeldern."),
        )
    }
}

/**
 * The fields that the selected role asks for in the next step, listed. The other parameters are those the
 * next step fills its fields with.
 */
internal class WorkflowActionFields(
    workflowResults: Ref.ObjectRef<List<KVar<WorkflowInputResult>>?>,
    formCtrl: FormControl,
    role: KVar<WorkflowAction?>,
    signaturePadsByInputIndex: MutableMap<Int, SignatureElement>,
    fileObj: KVar<FileData>,
    filesToAdd: MutableList<FileData>,
    doc: Document,
    signForm: ElementCreator<*>,
    signFile: KVar<FileData>,
    signFilesByPlacementKey: KVar<Map<String, FileData>>,
) : (ElementCreator<*>, WorkflowAction?) -> Unit {
    override fun invoke(creator: ElementCreator<*>, action: WorkflowAction?) {
        val inputs = action?.inputs.orEmpty()
        // A role with no inputs gets no list.
        if (inputs.isEmpty()) return
        val language = creator.browser.getSessionLanguage()
        creator.div(fomantic.ui.message).new {
            div(fomantic.header).text(i18n("ui.modals.signDocumentModal.roleFields", "Felder dieser Rolle"))
            ul(fomantic.list).new {
                inputs.forEach { input ->
                    val name = input.nameTranslations.getForLocale(language, input.name).orEmpty()
                    val description = input.descriptionTranslations.getForLocale(language, input.description)
                    // Each entry is the localized name, followed by ": " and the description when
                    // that is not blank.
                    li().text(listOfNotNull(name, description?.takeIf { it.isNotBlank() }).joinToString(": "))
                }
            }
        }
    }
}

/** An e-mail input for the receipt, bound to the result's value; SignEmailValidator checks it. */
internal class ReceiptMailField(private val input: WorkflowInput, private val result: KVar<WorkflowInputResult>) :
    (ElementCreator<DivElement>) -> BasicFormInput {
    override fun invoke(creator: ElementCreator<DivElement>): BasicFormInput {
        val language = creator.browser.getSessionLanguage()
        // The label and the description fall back to an empty text when no translation or default
        // exists.
        creator.label().text(input.nameTranslations.getForLocale(language, input.name) ?: "")
        creator.span().text(input.descriptionTranslations.getForLocale(language, input.description) ?: "")
        // The field is bound to the result's value, starting from an empty string, as an e-mail
        // input.
        return creator.formInput(null, "name@example.org", false, result.propertyOrDefault(WorkflowInputResult::value, ""), InputType.email)
    }
}

/** Shown while the page image for the placement is prepared. */
internal fun ElementCreator<*>.documentSignFormEmptyHint() {
    // A centred loading indicator, with the preparation notice below it.
    div(fomantic.ui.active.centered.inline.loader)
    div().text(i18n("ui.forms.documentForms.placementLoading", "Die Dokumentseite wird vorbereitet …"))
}
