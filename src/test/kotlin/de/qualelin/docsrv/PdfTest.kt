package de.qualelin.docsrv

import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.qrCodeContentUrl
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PdfTest {
    private val doctag = "https://docs.example.test/d/AbCdEfGh12345678"

    /** An A4 PDF with the text field "name" and the checkbox "agree" (on state "Yes") on its first page. */
    private fun formPdf(): String = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.A4).also { doc.addPage(it) }
        val form = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
        form.defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
        form.defaultAppearance = "/Helv 0 Tf 0 g"
        val text = PDTextField(form).apply { partialName = "name"; defaultAppearance = "/Helv 12 Tf 0 g" }
        val check = PDCheckBox(form).apply { partialName = "agree" }
        val states = COSDictionary()
        listOf("Yes", "Off").forEach { state ->
            states.setItem(COSName.getPDFName(state), PDAppearanceStream(doc).apply { bBox = PDRectangle(14f, 14f) })
        }
        check.widgets[0].appearance = PDAppearanceDictionary().apply { cosObject.setItem(COSName.N, states) }
        check.widgets[0].setAppearanceState("Off")
        listOf(text to PDRectangle(60f, 700f, 200f, 20f), check to PDRectangle(60f, 660f, 14f, 14f)).forEach { (field, rect) ->
            field.widgets[0].also { it.rectangle = rect; it.page = page; page.annotations.add(it) }
            form.fields.add(field)
        }
        PDPageContentStream(doc, page).use {
            it.beginText(); it.setFont(PDType1Font.HELVETICA, 14f); it.newLineAtOffset(60f, 780f); it.showText("Antrag 4711"); it.endText()
        }
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { doc.save(it) }.toByteArray())
    }

    @Test
    fun `insertDoctagIntoPDF fills the form and places a QR code that extractFirstDocumentId finds`() {
        val pdf = formPdf()
        assertNull(extractFirstDocumentId(pdf))
        assertEquals(listOf("agree", "name"), extractFormFieldsFromPdf(pdf).map { it.fullyQualifiedName }.sorted())
        QrCodeTarget.values().forEach { target ->
            val result = insertDoctagIntoPDF(pdf, qrCodeContentUrl(doctag, target), 400f, 40f, 60f, 60f,
                mapOf("name" to "Erika Mustermann", "agree" to "Yes"), target, true)
            val found = extractFirstDocumentId(result)!!.documentId
            assertEquals(doctag, found.fullUrl)
            assertEquals("docs.example.test", found.hostname)
            PDDocument.load(Base64.getDecoder().decode(result)).use { doc ->
                val form = doc.documentCatalog.acroForm
                assertEquals("Erika Mustermann", form.getField("name").valueAsString)
                assertTrue((form.getField("agree") as PDCheckBox).isChecked)
            }
            assertTrue(extractTextFromPdf(result).contains("Antrag 4711"))
        }
    }

    @Test
    fun `the QR code lands where it was placed, measured from the top left`() {
        val result = insertDoctagIntoPDF(formPdf(), doctag, 400f, 40f, 60f, 60f, emptyMap(), QrCodeTarget.INTERACTIVE, false)
        val image = renderPdfAsImage(result)
        val scale = image.width / PDRectangle.A4.width
        // The top left finder pattern starts one module (60/27 units) inside the placed square.
        fun blue(x: Int, y: Int) = image.getRGB((x * scale).toInt(), (y * scale).toInt()) and 0xFF
        assertTrue(blue(404, 44) < 64)
        assertTrue(blue(396, 44) > 192)
        assertTrue(blue(404, 36) > 192)
    }

    @Test
    fun `signature render bytes add the footer line under the image`() {
        val signature = java.awt.image.BufferedImage(300, 100, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val base64 = Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { javax.imageio.ImageIO.write(signature, "png", it) }.toByteArray())
        val withFooter = javax.imageio.ImageIO.read(buildSignatureRenderBytes(base64, "Rolle   2024-05-01 12:00").inputStream())
        assertTrue(withFooter.height > 100)
        assertEquals(100, javax.imageio.ImageIO.read(buildSignatureRenderBytes(base64, null).inputStream()).height)
        assertTrue(getQRCodeImageAsDataUrl(doctag, 34, 34, 1).startsWith("data:image/png;base64,"))
    }
}
