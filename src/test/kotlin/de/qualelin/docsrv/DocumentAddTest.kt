package de.qualelin.docsrv

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentId
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.model.Tag
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.determineMatchingTags
import de.qualelin.docsrv.model.qrCodeContentUrl
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.ui.forms.DocumentAddState
import de.qualelin.docsrv.ui.forms.QrPlacementHandler
import de.qualelin.docsrv.ui.forms.documentAddForm
import de.qualelin.docsrv.ui.forms.documentSaveAction
import de.qualelin.docsrv.ui.forms.drawDoctagElement
import de.qualelin.docsrv.ui.forms.drawDoctagHandler
import de.qualelin.docsrv.ui.forms.prepareDocumentFromPdf
import de.qualelin.lib.generateRandomString
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.io.ByteArrayOutputStream
import java.util.Base64
import kweb.respondKweb
import kweb.state.KVar
import org.apache.pdfbox.cos.COSDictionary
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.PDResources
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DocumentAddTest {
    init {
        TestDb.start()
    }

    /** An A4 PDF with a line of text and, with [withForm], the AcroForm fields "name" (text) and "agree" (checkbox). */
    private fun pdf(text: String, withForm: Boolean): String = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.A4).also(doc::addPage)
        PDPageContentStream(doc, page).use { it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 780f); it.showText(text); it.endText() }
        if (withForm) {
            val form = PDAcroForm(doc).also { doc.documentCatalog.acroForm = it }
            form.defaultResources = PDResources().apply { put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA) }
            form.defaultAppearance = "/Helv 10 Tf 0 g"
            val name = PDTextField(form).apply { partialName = "name" }
            name.widgets[0].apply { rectangle = PDRectangle(50f, 700f, 200f, 20f); this.page = page; page.annotations.add(this) }
            val agree = PDCheckBox(form).apply { partialName = "agree" }
            agree.widgets[0].apply {
                rectangle = PDRectangle(50f, 650f, 15f, 15f); this.page = page; page.annotations.add(this)
                val on = PDAppearanceStream(doc).apply { bBox = PDRectangle(15f, 15f) }
                PDPageContentStream(doc, on).use { it.addRect(2f, 2f, 11f, 11f); it.fill() }
                val states = COSDictionary().apply { setItem(COSName.getPDFName("Yes"), on); setItem(COSName.Off, PDAppearanceStream(doc).apply { bBox = PDRectangle(15f, 15f) }) }
                appearance = PDAppearanceDictionary().apply { setNormalAppearance(PDAppearanceEntry(states)) }
                setAppearanceState("Off")
            }
            agree.cosObject.setItem(COSName.V, COSName.Off)
            form.fields.addAll(listOf(name, agree))
        }
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also(doc::save).toByteArray())
    }

    @Test
    fun `a PDF goes through upload, doctag placement with form values and save, and its doctag link opens it`() = testApplication {
        val host = "add.test"
        val steps = mutableListOf<String>()
        var saved: Pair<FileData, Document>? = null
        application {
            docsrv()
            routing {
                get("/add-test") {
                    call.respondKweb {
                        doc.body {
                            documentAddForm(Document()) { _, _ -> }
                            val document = KVar(Document())
                            val file = FileData()
                            val state = KVar(DocumentAddState.UPLOAD)
                            val error = KVar<String?>(null)
                            val name = KVar("")
                            prepareDocumentFromPdf(file, name, document, this, error, state, "Antrag.PDF", "application/pdf", pdf("Antrag auf Urlaub", true))
                            steps += "${state.value} ${name.value} ${file.name}"
                            val doctag = "https://$host/d/${generateRandomString(16)}"
                            val placement = QrPlacementHandler(KVar(emptyMap()), file, qrCodeContentUrl(doctag, QrCodeTarget.INTERACTIVE),
                                QrCodeTarget.INTERACTIVE, extractPdfFormDocument(file.base64Content!!), drawDoctagHandler(document, state), doctag) { steps += "done" }
                            placement("""{"x":400,"y":60,"sizeX":120,"sizeY":120,"formData":{"name":"Erika Muster","agree":"Yes"}}""")
                            steps += "${state.value} ${document.value.url == doctag}"
                            val tags = KVar(determineMatchingTags(document.value.fullText, listOf(Tag("t1", "Urlaub", listOf("urlaub")), Tag("t2", "Rechnung", listOf("rechnung")))))
                            name.value = "Urlaubsantrag"
                            documentSaveAction(document, this, tags, file, name) { f, d -> saved = f to d }()

                            val again = KVar(Document())
                            val againState = KVar(DocumentAddState.UPLOAD)
                            prepareDocumentFromPdf(FileData(), KVar(""), again, this, error, againState, "x.pdf", "application/pdf", file.base64Content!!)
                            steps += "${againState.value} ${again.value.url == doctag}"

                            val foreign = FileData(base64Content = pdf("Fremd", false))
                            QrPlacementHandler(KVar(emptyMap()), foreign, "https://other.test/d/Abc123", QrCodeTarget.INTERACTIVE, null, { _, _, _ -> }, "", {})(
                                """{"x":50,"y":50,"sizeX":120,"sizeY":120}""")
                            val foreignState = KVar(DocumentAddState.UPLOAD)
                            prepareDocumentFromPdf(FileData(), KVar(""), KVar(Document()), this, error, foreignState, "f.pdf", "application/pdf", foreign.base64Content!!)
                            steps += "${foreignState.value} ${error.value}"

                            // A file named .pdf that is no PDF reaches the placement step, which shows that no preview is available
                            val broken = FileData()
                            val brokenState = KVar(DocumentAddState.UPLOAD)
                            prepareDocumentFromPdf(broken, KVar(""), KVar(Document()), this, error, brokenState, "broken.pdf", "application/pdf", Base64.getEncoder().encodeToString("kein PDF".toByteArray()))
                            drawDoctagElement(broken) { _, _, _ -> steps += "saved" }
                            steps += "${brokenState.value}"
                        }
                    }
                }
            }
        }
        val page = client.get("/add-test") { header(HttpHeaders.Host, host) }.bodyAsText()
        assertTrue("Dokument auswählen" in page && "Hochladen" in page && "Preview not available" in page, page)
        assertEquals(listOf(
            "INSERT_DOCTAG Antrag Antrag.pdf", "done", "SAVE true", "SAVE true",
            "UPLOAD Der QR‑Code verweist auf eine andere Instanz (other.test). Der Import ist nicht erlaubt.", "INSERT_DOCTAG"
        ), steps)

        val (file, document) = saved!!
        assertEquals("Urlaubsantrag.pdf", document.name)
        assertEquals(listOf("Urlaub"), document.tags!!.map { it.name })
        PDDocument.load(Base64.getDecoder().decode(file.base64Content)).use { stored ->
            val form = stored.documentCatalog.acroForm
            assertEquals("Erika Muster", form.getField("name").valueAsString)
            assertTrue((form.getField("agree") as PDCheckBox).isChecked)
        }
        assertEquals(document.url, extractFirstDocumentId(file.base64Content!!)!!.documentId.fullUrl)

        db(host).files.save(file.copy(_id = "f1"))
        db(host).documents.save(document.copy(_id = "d1", attachmentId = "f1"))
        val code = document.url!!.substringAfterLast('/')
        val link = client.config { followRedirects = false }.get("/d/$code") { header(HttpHeaders.Host, host) }
        assertEquals("/documents/d1", link.headers[HttpHeaders.Location])
        val direct = client.get("/d/$code.pdf") { header(HttpHeaders.Host, host) }
        assertEquals("application/pdf", direct.headers[HttpHeaders.ContentType])
        assertEquals(file.base64Content, Base64.getEncoder().encodeToString(direct.readBytes()))
        assertEquals(HttpStatusCode.NotFound, client.get("/d/Unknown1") { header(HttpHeaders.Host, host) }.status)
        assertEquals(HttpStatusCode.OK, client.get("/files/f1") { header(HttpHeaders.Host, host) }.status)
    }

    @Test
    fun `doctags are parsed in both forms and tags match the words of the text`() {
        val id = DocumentId.parse("https://Docs.Example.org/d/AbC123.pdf")
        assertEquals("docs.example.org", id.hostname)
        assertEquals("https://docs.example.org/d/AbC123", id.fullUrl)
        assertEquals(qrCodeContentUrl(id.fullUrl, QrCodeTarget.DIRECT_PDF), "${id.fullUrl}.pdf")
        assertFalse(DocumentId.isValid("https://docs.example.org/documents/AbC123"))

        val tags = listOf(Tag("1", "Rechnung", listOf("rechnung", "invoice")), Tag("2", "Vertrag", listOf("vertrag")), Tag("3", "Leer", listOf()))
        assertEquals(listOf("Rechnung"), determineMatchingTags("Ihre INVOICE Nr. 5", tags).map { it.name })
        assertEquals(emptyList<Tag>(), determineMatchingTags(null, tags))
    }
}
