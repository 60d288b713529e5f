/*
 * Draws the placement canvas for the current step of a multi-field signing flow, or a hint when no
 * document image is given. With a file and image URL, the canvas re-renders whenever the step
 * index KVar changes. On each render it picks that step's workflow input, derives its map and
 * storage keys, reads any saved rectangle and signature file, and builds previews of fields placed
 * in earlier steps. The input kind then chooses the sketch, text or signature drawing helper, and
 * each helper receives those previews.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.buildSignatureRenderBytes
import de.qualelin.docsrv.getBase64AsDataUrl
import de.qualelin.docsrv.model.CanvasPlacementRect
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import java.util.Base64
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.state.KVar
import kweb.state.render

/**
 * Implements a function type, so an instance can be passed straight to code that expects a
 * callback taking a container and an optional pair of file and image URL; the KVars are state
 * shared with the caller.
 */
class DocumentSignFieldRenderer(
    private val placementStepIdx: KVar<Int>,
    private var selectedPlacementInputs: List<WorkflowInput>,
    private val role: KVar<WorkflowAction?>,
    private val placementCanvasRectsByInput: KVar<Map<String, CanvasPlacementRect>>,
    private val signFilesByPlacementKey: KVar<Map<String, FileData>>,
    private val signFile: KVar<FileData>,
    private var workflowResults: List<KVar<WorkflowInputResult>>?,
    private val document: KVar<Document>,
    private val signForm: ElementCreator<*>,
    private val placementCoordinatesByInput: KVar<Map<String, ImagePositionOnCanvas>>
) : (ElementCreator<*>, Pair<FileData, String>?) -> Unit {
    override operator fun invoke(hViewBox: ElementCreator<*>, data: Pair<FileData, String>?) {
        // Without a file and image pair there is nothing to place fields on, so only a centred
        // hint block is shown.
        if (data == null) {
            hViewBox.div().setAttributeRaw(
                "style",
                "display: flex; flex-direction: column; align-items: center; justify-content: center; padding: 4em 0; gap: 1.5em;"
            ).new { documentSignFormEmptyHint() }
        } else {
            val (latestFile, imgUrl) = data
            // Only changes to the step index trigger this block; moving from step 0 to step 1, for
            // example, rebuilds the canvas for input 1 with a preview of input 0.
            hViewBox.render(placementStepIdx) { current ->
                val activePlacementInput = selectedPlacementInputs.getOrNull(current)
                val resultIdx = resolveInputIndex(role.value, activePlacementInput, current)
                val inputKind = activePlacementInput?.kind
                    ?: role.value?.inputs?.firstOrNull()?.kind
                val mapKey = placementMapKey(role.value, activePlacementInput, current)
                val canvasStorageKey = placementStorageKey(
                    docu = document,
                    role = role,
                    fc = signForm,
                    action = role.value,
                    input = activePlacementInput,
                    stepIdx = current
                )
                val initialPlacement = placementCanvasRectsByInput.value[mapKey]
                // Fallback signature: the last file in the map's iteration order whose Base64
                // content is not blank, otherwise the single form-level sign file.
                val latestEffectiveSignFile = signFilesByPlacementKey.value.values
                    .lastOrNull { !it.base64Content.isNullOrBlank() }
                    ?: signFile.value
                // A file saved under this field's own key takes precedence over the shared
                // fallback.
                val placementSignFile = signFilesByPlacementKey.value[mapKey] ?: latestEffectiveSignFile
                // Previews of the fields already placed in earlier steps
                val parentPlacements = selectedPlacementInputs.take(current).mapIndexedNotNull { placedIdx, placedInput ->
                    val placedPlacementMapKey = placementMapKey(role.value, placedInput, placedIdx)
                    // take(current) keeps the original indices, so placedIdx equals that input's
                    // step number and rebuilds the key it was stored under; a field is previewed
                    // only if both coordinates and a canvas rectangle exist for it.
                    if (placementCoordinatesByInput.value[placedPlacementMapKey] == null) return@mapIndexedNotNull null

                    val placedRect = placementCanvasRectsByInput.value[placedPlacementMapKey] ?: return@mapIndexedNotNull null
                    val placedResultIdx = resolveInputIndex(role.value, placedInput, placedIdx)
                    // Inputs of other kinds, and sign or sketch fields with no stored file or
                    // content, are dropped by mapIndexedNotNull instead of being shown empty.
                    when (placedInput.kind) {
                        WorkflowInputKind.TextInput -> CanvasPreviewOverlay(
                            kind = "text",
                            placement = placedRect,
                            text = workflowResults?.getOrNull(placedResultIdx)?.value?.value ?: "",
                            footer = signForm.placementFooterText(role)
                        )

                        WorkflowInputKind.Sign -> {
                            val signedFile = signFilesByPlacementKey.value[placedPlacementMapKey] ?: return@mapIndexedNotNull null
                            val imageData = signedFile.base64Content ?: return@mapIndexedNotNull null
                            // A signature is rendered again with the footer text drawn into the
                            // image bytes and then re-encoded as a data URL, whereas a sketch uses
                            // its stored Base64 unchanged.
                            val renderedBytes = buildSignatureRenderBytes(
                                base64Content = imageData,
                                footerText = signForm.placementFooterText(role)
                            )
                            CanvasPreviewOverlay(
                                kind = "image",
                                placement = placedRect,
                                imageSrc = getBase64AsDataUrl(Base64.getEncoder().encodeToString(renderedBytes))
                            )
                        }

                        WorkflowInputKind.SketchField -> {
                            val sketchFile = signFilesByPlacementKey.value[placedPlacementMapKey] ?: return@mapIndexedNotNull null
                            val imageData = sketchFile.base64Content ?: return@mapIndexedNotNull null
                            CanvasPreviewOverlay(
                                kind = "image",
                                placement = placedRect,
                                imageSrc = getBase64AsDataUrl(imageData)
                            )
                        }

                        else -> null
                    }
                }
                when (inputKind) {
                    WorkflowInputKind.SketchField -> drawSketchElement(
                        latestFile,
                        placementSignFile,
                        imgUrl,
                        canvasStorageKey,
                        initialPlacement,
                        parentPlacements
                    )

                    WorkflowInputKind.TextInput -> {
                        // A missing result, an out-of-range index and whitespace-only text all
                        // give an empty string.
                        val textToPreview = workflowResults?.getOrNull(resultIdx)?.value?.value.orEmpty().ifBlank { "" }
                        drawTextPlacementElement(
                            latestFile,
                            textToPreview,
                            signForm.placementFooterText(role),
                            imgUrl,
                            canvasStorageKey,
                            initialPlacement,
                            parentPlacements
                        )
                    }

                    else -> drawSignElement(
                        latestFile,
                        placementSignFile,
                        signForm.placementFooterText(role),
                        imgUrl,
                        canvasStorageKey,
                        initialPlacement,
                        parentPlacements
                    )
                }
            }
        }
    }

}
