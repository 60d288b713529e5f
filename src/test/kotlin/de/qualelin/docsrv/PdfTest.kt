/*
 * Checks two PDF helpers by their output. A QR code is stamped onto a blank A4 page, the page is
 * rendered to a raster, and the code must be found where it was placed, measured from the top
 * left. A signature PNG must also grow taller only when a footer line is given.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.QrCodeTarget
import java.io.ByteArrayOutputStream
import java.util.Base64
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PdfTest {
    private val doctag = "https://docs.example.test/d/AbCdEfGh12345678"

    @Test
    fun `the QR code lands where it was placed, measured from the top left`() {
        val blank = PDDocument().use { doc -> doc.addPage(PDPage(PDRectangle.A4)); encodeBase64 { doc.save(it) } }
        val result = insertDoctagIntoPDF(blank, doctag, 400f, 40f, 60f, 60f, emptyMap(), QrCodeTarget.INTERACTIVE, false)
        val image = renderPdfAsImage(result)
        // Pixels per PDF unit. With it, blue() can take page coordinates in units and read the
        // rendered pixel; rows count from the top, so no y flip is needed.
        val scale = image.width / PDRectangle.A4.width
        // The top left finder pattern starts one module (60/27 units) inside the placed square.
        fun blue(x: Int, y: Int) = image.getRGB((x * scale).toInt(), (y * scale).toInt()) and 0xFF
        // The masked low byte is the blue channel, so below 64 means dark. The point at (404, 44)
        // lies inside the finder pattern of a square placed at (400, 40). Just left of the square
        // and just above it, the page must still be white.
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
        // With a null footer the image keeps its 100 px height.
        assertEquals(100, javax.imageio.ImageIO.read(buildSignatureRenderBytes(base64, null).inputStream()).height)
    }
}
