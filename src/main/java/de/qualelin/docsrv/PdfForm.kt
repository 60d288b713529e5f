/*
 * Decodes a base64 PDF with PDFBox and builds a display model of its AcroForm: page sizes with
 * optional preview images, and a list of fillable fields whose widget boxes are fractions of the
 * displayed page. Page models are built first because each widget's box is divided by its page
 * model's rotated width and height. Widgets of text, checkbox, radio and choice fields are left
 * out of the rendered images. The PDF is closed by `use` once the model is built.
 */
package de.qualelin.docsrv

import de.qualelin.lib.jackson
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Example for an unrotated 595×842 point page: 2200/595 ≈ 3.70 and 3200/842 ≈ 3.80, so the scale
 * is 3.70, which is under the cap of 4.
 */
private const val PDF_FORM_PREVIEW_MAX_WIDTH = 2200f
private const val PDF_FORM_PREVIEW_MAX_HEIGHT = 3200f
private const val PDF_FORM_PREVIEW_MAX_SCALE = 4f

fun extractPdfFormDocument(b64: String, renderPages: Boolean = false): PdfFormDocument =
    PDDocument.load(Base64.getDecoder().decode(b64)).use { pdf ->
        val pages = pdf.pages.toList()
        val renderer = if (renderPages) PDFRenderer(pdf) else null
        val fieldTree = pdf.documentCatalog.acroForm?.fieldTree
        val overlayWidgets = fieldTree?.filter {
            it is PDTextField || it is PDCheckBox || it is PDRadioButton || it is PDChoice
        }?.flatMap { it.widgets }?.map { it.cosObject }?.toSet().orEmpty()
        // Form widgets are shown as overlays, so they are left out of the rendered page images
        renderer?.setAnnotationsFilter { it.cosObject !in overlayWidgets }
        val pageModels = pages.mapIndexed { i, page ->
            val crop = page.cropBox
            // At 90 or 270 degrees, width and height are swapped so that they describe the page as
            // it is displayed.
            val width = if (page.rotation % 180 == 0) crop.width else crop.height
            val height = if (page.rotation % 180 == 0) crop.height else crop.width
            val scale = minOf(
                PDF_FORM_PREVIEW_MAX_SCALE,
                minOf(PDF_FORM_PREVIEW_MAX_WIDTH / width, PDF_FORM_PREVIEW_MAX_HEIGHT / height),
            )
            PdfFormPage(
                width,
                height,
                renderer?.renderImage(i, scale)?.asDataUrlImage()
            )
        }
        // Fields of other types are dropped, and the result is empty when the PDF has no AcroForm.
        val fields = fieldTree?.mapNotNull { field ->
            val type = when (field) {
                is PDTextField -> if (field.isMultiline) "multiline" else "text"
                is PDCheckBox -> "checkbox"
                is PDRadioButton -> "radio"
                is PDChoice -> "choice"
                else -> return@mapNotNull null
            }
            // The widget index is taken before any filtering, so radio export values stay aligned
            // with the field's widget list.
            val widgets = field.widgets.mapIndexedNotNull { widgetIndex, widget ->
                val pageIndex = pages.indexOfFirst { page ->
                    page.cosObject == widget.page?.cosObject ||
                        page.annotations.any { it.cosObject == widget.cosObject }
                }
                val rect = widget.rectangle
                // Widgets that are on no page, have no area, or are hidden or invisible are not
                // returned.
                if (pageIndex < 0 || rect == null || rect.width <= 0 || rect.height <= 0 || widget.isHidden || widget.isInvisible) return@mapIndexedNotNull null
                val page = pages[pageIndex]
                val crop = page.cropBox
                val x = rect.lowerLeftX - crop.lowerLeftX
                val y = rect.lowerLeftY - crop.lowerLeftY
                // Map the bottom-left based PDF rectangle to a top-left based display rectangle for the page rotation
                val rotation = ((page.rotation % 360) + 360) % 360
                // Example at rotation 0 with crop height 842, rect y 700 and height 20: dy = 842 −
                // 700 − 20 = 122 from the top.
                val (dx, dy, dw, dh) = when (rotation) {
                    90 -> floatArrayOf(y, x, rect.height, rect.width)
                    180 -> floatArrayOf(crop.width - x - rect.width, y, rect.width, rect.height)
                    270 -> floatArrayOf(crop.height - y - rect.height, crop.width - x - rect.width, rect.height, rect.width)
                    else -> floatArrayOf(x, crop.height - y - rect.height, rect.width, rect.height)
                }
                val target = pageModels[pageIndex]
                // For a radio widget, the export value at its index is used, or else the first
                // appearance state not named "Off".
                val onValue = when (field) {
                    is PDCheckBox -> field.onValue
                    is PDRadioButton -> field.exportValues.getOrNull(widgetIndex)
                        ?: widget.appearance?.normalAppearance?.subDictionary?.keys?.firstOrNull { it.name != "Off" }?.name
                    else -> null
                }
                // Widgets inside the crop box get values from 0 to 1.
                PdfFormWidget(pageIndex, dx / target.width, dy / target.height, dw / target.width, dh / target.height, onValue)
            }
            val choice = field as? PDChoice
            val exportOptions = choice?.optionsExportValues.orEmpty()
            // The label falls back to the fully qualified name when the alternate name is blank.
            PdfFormField(field.fullyQualifiedName,
                field.alternateFieldName?.takeIf { it.isNotBlank() } ?: field.fullyQualifiedName,
                type,
                when {
                    // Multi-select values are stored as a JSON array string.
                    choice?.isMultiSelect == true -> jackson.writeValueAsString(choice.value)
                    // Finds the widget whose appearance states include the current value and uses
                    // its export value; if none matches, index -1 yields null and the raw value is
                    // used.
                    field is PDRadioButton && field.valueAsString != "Off" -> field.widgets.indexOfFirst { widget ->
                        widget.appearance?.normalAppearance?.subDictionary?.keys?.any { it.name == field.valueAsString } == true
                    }.let { field.exportValues.getOrNull(it) ?: field.valueAsString.orEmpty() }
                    else -> field.valueAsString.orEmpty()
                },
                field.isReadOnly,
                field.isRequired,
                (field as? PDTextField)?.maxLen?.takeIf { it > 0 },
                exportOptions.mapIndexed { i, value -> PdfFormOption(value, choice?.optionsDisplayValues?.getOrNull(i) ?: value) },
                widgets,
                choice?.isMultiSelect == true,
                (choice as? PDComboBox)?.isEdit == true,
            )
        }?.sortedBy { it.name }.orEmpty()
        PdfFormDocument(pageModels, fields)
    }
