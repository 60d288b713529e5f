/*
 * Wraps PDFBox, ZXing and Java2D for the document pipeline, where PDFs travel as Base64 strings.
 * Each function loads one through loadPdf and closes it with use before returning. Reading covers
 * form fields, text, and QR codes scanned from rendered pages for a doctag. insertDoctagIntoPDF
 * fills form values and stamps a qrMatrix code on the first page, returning Base64 again. Images
 * become PNG data URLs via encodeBase64 and getBase64AsDataUrl.
 */
package de.qualelin.docsrv

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.client.j2se.BufferedImageLuminanceSource
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.lib.jackson
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice
import org.apache.pdfbox.pdmodel.interactive.form.PDField
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

/** The doctag found in a PDF by [extractFirstDocumentId]. */
class ExtractedDocumentId(val documentId: DocumentId)

/**
 * Decodes then parses; bad Base64 or a broken PDF throws to the caller, except in
 * extractFormFieldsFromPdf.
 */
internal fun loadPdf(base64Pdf: String) = PDDocument.load(Base64.getDecoder().decode(base64Pdf))

/**
 * write fills a fresh buffer, which is then encoded whole.
 */
internal fun encodeBase64(write: (ByteArrayOutputStream) -> Unit): String =
    Base64.getEncoder().encodeToString(ByteArrayOutputStream().also(write).toByteArray())

/** The first page at 144 dpi. */
fun renderPdfAsImage(base64Pdf: String): BufferedImage = loadPdf(base64Pdf).use { PDFRenderer(it).renderImage(0, 2f) }

@JvmName("renderPdfAsImageOf")
fun String.renderPdfAsImage(): BufferedImage = renderPdfAsImage(this)

/**
 * The image is written as PNG, matching the fixed image/png label.
 */
fun BufferedImage.asDataUrlImage(): String = getBase64AsDataUrl(encodeBase64 { ImageIO.write(this, "png", it) })

@JvmName("asDataUrlImageOf")
fun asDataUrlImage(image: BufferedImage): String = image.asDataUrlImage()

/**
 * The label is always image/png, whatever the Base64 holds.
 */
fun getBase64AsDataUrl(base64: String): String = "data:image/png;base64,$base64"

/**
 * ZXing scales the code to width × height, keeping a quiet zone of margin modules around it.
 */
private fun qrMatrix(content: String, width: Int, height: Int, margin: Int): BitMatrix =
    QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, mapOf(EncodeHintType.MARGIN to margin))

fun getQRCodeImageAsDataUrl(content: String, width: Int, height: Int, margin: Int): String =
    MatrixToImageWriter.toBufferedImage(qrMatrix(content, width, height, margin)).asDataUrlImage()

/** The AcroForm fields of the PDF, read while it is open (the document is closed afterwards); none for a broken PDF. */
fun extractFormFieldsFromPdf(base64Pdf: String): List<PDField> = runCatching { loadPdf(base64Pdf) }.getOrNull()?.use { pdf ->
    pdf.documentCatalog.acroForm?.fieldTree?.toList().orEmpty()
        .onEach { it.fullyQualifiedName; it.valueAsString; it.isReadOnly; it.isRequired }
}.orEmpty()

/**
 * Returns the text of all pages in page order.
 */
fun extractTextFromPdf(base64Pdf: String): String = loadPdf(base64Pdf).use { PDFTextStripper().getText(it) }

/** Reads the QR codes of the rendered pages in order and returns the first one that is a doctag. */
fun extractFirstDocumentId(base64Pdf: String): ExtractedDocumentId? = loadPdf(base64Pdf).use { pdf ->
    val renderer = PDFRenderer(pdf)
    // TRY_HARDER trades speed for a more thorough search of each page.
    val hints = mapOf(DecodeHintType.TRY_HARDER to true)
    (0 until pdf.numberOfPages).asSequence().flatMap { pageIndex ->
        val image = renderer.renderImageWithDPI(pageIndex, 200f, ImageType.GRAY)
        // HybridBinarizer turns the gray page into the black and white bitmap the reader scans.
        val bitmap = BinaryBitmap(HybridBinarizer(BufferedImageLuminanceSource(image)))
        try {
            // A page may hold several codes; each one's text is kept in reading order.
            QRCodeMultiReader().decodeMultiple(bitmap, hints).map { it.text }
        } catch (e: NotFoundException) {
            // A page without a code adds nothing; since the pages form a lazy sequence, rendering
            // stops at the first page yielding a doctag.
            emptyList()
        }
    }.firstOrNull { DocumentId.isValid(it) }?.let { ExtractedDocumentId(DocumentId.parse(it)) }
}

/**
 * Multi-select values become a JSON array string, the same form that formData uses for them, so
 * the two can be compared.
 */
private fun PDField.formValue(): String =
    if (this is PDChoice && isMultiSelect) jackson.writeValueAsString(value) else valueAsString

/**
 * Writes [formData] into the AcroForm fields (when [hasPdfForm]) and draws the QR code of [qrCodeContent] on the first
 * page. [x], [y], [sizeX], [sizeY] are page units from the top left of the page as it is displayed (crop box, rotation).
 * Returns the new PDF as Base64.
 */
fun insertDoctagIntoPDF(
    base64Pdf: String,
    qrCodeContent: String,
    x: Float,
    y: Float,
    sizeX: Float,
    sizeY: Float,
    formData: Map<String, String>,
    qrCodeTarget: QrCodeTarget,
    hasPdfForm: Boolean
): String = loadPdf(base64Pdf).use { pdf ->
    val acroForm = pdf.documentCatalog.acroForm
    // Form values are written only when the caller asks for it and the PDF has an AcroForm.
    if (hasPdfForm && acroForm != null) {
        formData.forEach { (name, value) ->
            val field = acroForm.getField(name)
            // Unchanged fields keep their appearance.
            if (field == null || field.formValue() == value) return@forEach
            // Checkbox: blank or "Off" unchecks, any other value checks. Radio: blank becomes
            // "Off". Multi-select: the JSON array string is read back, mirroring formValue.
            when {
                field is PDCheckBox -> if (value.isBlank() || value == "Off") field.unCheck() else field.check()
                field is PDRadioButton -> field.setValue(value.ifBlank { "Off" })
                field is PDChoice && field.isMultiSelect -> field.setValue(jackson.readValue(value, Array<String>::class.java).toList())
                else -> field.setValue(value)
            }
        }
    }
    // Only the first page gets the code.
    val page = pdf.getPage(0)
    val crop = page.cropBox
    // Display rectangle (top-left origin) back to the PDF rectangle relative to the crop box's lower left corner.
    val (px, py, pw, ph) = when (((page.rotation % 360) + 360) % 360) {
        // The rotation is first brought into 0..359, so -90 counts as 270; at 90 the displayed
        // axes run along the PDF's swapped axes, so offsets and sizes swap.
        90 -> floatArrayOf(y, x, sizeY, sizeX)
        // At 180 the display's top is the PDF's bottom, so y stays and only x is mirrored across
        // the crop width.
        180 -> floatArrayOf(crop.width - x - sizeX, y, sizeX, sizeY)
        270 -> floatArrayOf(crop.width - y - sizeY, crop.height - x - sizeX, sizeY, sizeX)
        else -> floatArrayOf(x, crop.height - y - sizeY, sizeX, sizeY)
    }
    // Unrotated example: x 50, y 100, size 80 on a crop box 842 high gives px 50 and py 842 − 100
    // − 80 = 662, the box's lower edge.
    logger.info("Drawing $qrCodeTarget doctag at $px/$py size $pw/$ph on the first page")
    // Width and height 0 give one matrix cell per module plus a one-module quiet zone per side, so
    // a 21-module code yields 23 cells.
    val matrix = qrMatrix(qrCodeContent, 0, 0, 1)
    // Page units per cell; 80 units over 23 cells is about 3.48.
    val moduleW = pw / matrix.width
    val moduleH = ph / matrix.height
    // Crop box offsets make left and top absolute page coordinates; top is the upper edge, since
    // PDF y grows upward.
    val left = crop.lowerLeftX + px
    val top = crop.lowerLeftY + py + ph
    // APPEND keeps the page's content; the last true resets the graphics state, so earlier
    // transforms do not shift the stamp.
    PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true).use { stream ->
        stream.setNonStrokingColor(Color.WHITE)
        // A white square under the whole code, quiet zone included, so page content does not show
        // through its light modules.
        stream.addRect(left, top - ph, pw, ph)
        stream.fill()
        stream.setNonStrokingColor(Color.BLACK)
        // Adjacent dark cells in a row merge into one rectangle: the row 1,1,0,1 gives widths of 2
        // and 1 cell.
        for (row in 0 until matrix.height) {
            var col = 0
            while (col < matrix.width) {
                // BitMatrix is indexed column first, row second.
                if (!matrix[col, row]) { col++; continue }
                val start = col
                while (col < matrix.width && matrix[col, row]) col++
                stream.addRect(left + start * moduleW, top - (row + 1) * moduleH, (col - start) * moduleW, moduleH)
            }
        }
        // One fill paints every rectangle added since the white fill.
        stream.fill()
    }
    // Saved inside use, while the document is still open.
    encodeBase64 { pdf.save(it) }
}

/** The signature image (Base64 PNG) with [footerText] as a line of text under it, as PNG bytes. */
fun buildSignatureRenderBytes(base64Content: String, footerText: String?): ByteArray {
    // Takes a data URL or bare Base64: without "base64," substringAfter returns the whole string.
    val signature = ImageIO.read(Base64.getDecoder().decode(base64Content.substringAfter("base64,")).inputStream())
    val footer = footerText?.takeIf { it.isNotBlank() }
    // Font size is an eighth of the image height, at least 12: a 200 px image gives 25.
    val font = Font(Font.SANS_SERIF, Font.PLAIN, maxOf(12, signature.height / 8))
    // A scratch 1×1 graphics only measures the text, since the result's size depends on it.
    val metrics = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font)
    // With size 25, padding is 8.
    val padding = font.size / 3
    val footerHeight = if (footer == null) 0 else metrics.height + padding
    // Widened when the text plus padding on both sides is wider than the signature.
    val width = maxOf(signature.width, if (footer == null) 0 else metrics.stringWidth(footer) + 2 * padding)
    val result = BufferedImage(width, signature.height + footerHeight, BufferedImage.TYPE_INT_ARGB)
    result.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        drawImage(signature, 0, 0, null)
        if (footer != null) {
            this.font = font
            color = Color.DARK_GRAY
            // Baseline at image height + padding + ascent puts the text's top one padding below
            // the image.
            drawString(footer, padding, signature.height + padding + metrics.ascent)
        }
        // Graphics are released before the image is encoded.
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(result, "png", it) }.toByteArray()
}
