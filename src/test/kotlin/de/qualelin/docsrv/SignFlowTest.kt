/*
 * Runs the document and signing flow against the full application on an in-memory MongoDB, with
 * each test using its own Host so its data stays separate. Helpers store a blank one-page PDF as a
 * document with its file and origin, sign in the host's admin through a session cookie, and render
 * any Kweb snippet at "/t" by swapping pageBody before each request. The first test checks the
 * rules directly: which workflow actions are offered, what a signature's verification covers,
 * which inputs get placed on the canvas, and which keys count as valid. The later tests drive the
 * page, delete and sign-form code and then read the stored results back. Because the pages fill
 * KVars and the database outside the request's return, waitFor polls until a value appears.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.DocumentOrigin
import de.qualelin.docsrv.model.DocumentSignRequest
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.Signature
import de.qualelin.docsrv.model.User
import de.qualelin.docsrv.model.Workflow
import de.qualelin.docsrv.model.WorkflowAction
import de.qualelin.docsrv.model.WorkflowInput
import de.qualelin.docsrv.model.WorkflowInputKind
import de.qualelin.docsrv.model.WorkflowInputResult
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.placementInputsForCanvas
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.findOneById
import de.qualelin.docsrv.persistence.save
import de.qualelin.docsrv.model.Sessions
import de.qualelin.lib.generateRandomString
import de.qualelin.docsrv.ui.ModalView
import de.qualelin.docsrv.ui.document.DeleteDocumentAction
import de.qualelin.docsrv.ui.document.handleDocumentView
import de.qualelin.docsrv.ui.document.handleSignRequestList
import de.qualelin.docsrv.ui.document.signaturesVerify
import de.qualelin.docsrv.ui.forms.DocumentSignCommit
import de.qualelin.docsrv.ui.forms.DocumentSignState
import de.qualelin.docsrv.ui.forms.ImagePositionOnCanvas
import de.qualelin.docsrv.ui.forms.PlacedMark
import de.qualelin.docsrv.ui.forms.documentSignForm
import de.qualelin.docsrv.ui.forms.drawPlacedMarks
import de.qualelin.docsrv.ui.forms.oldestValidKeyFilter
import de.qualelin.lib.model.KeyVerification
import de.qualelin.lib.model.PrivatePublicKeyPair
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.server.application.call
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kweb.ElementCreator
import kweb.div
import kweb.new
import kweb.respondKweb
import kweb.state.KVar
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.litote.kmongo.eq

class SignFlowTest {
    /**
     * JUnit builds one instance per test, so this runs often. The server is a lazy value, though,
     * so it is bound only on the first call.
     */
    init { TestDb.start() }

    private val host = "sign.test"
    /**
     * The "/t" route reads this at render time, so each page() call must finish before the next
     * one sets it.
     */
    private var pageBody: ElementCreator<*>.() -> Unit = {}

    private val text = WorkflowInput("Bemerkung", kind = WorkflowInputKind.TextInput)
    private val sign = WorkflowInput("Unterschrift", kind = WorkflowInputKind.Sign)
    private val check = WorkflowInput("Vollständig", kind = WorkflowInputKind.Checkbox)
    /**
     * The two actions keep this order, and the expected role lists rely on it. Only "Kunde" allows
     * anonymous signers and carries the text and sign inputs.
     */
    private val workflow = Workflow("w", "W", listOf(
        WorkflowAction("Prüfer", inputs = listOf(check)),
        WorkflowAction("Kunde", allowAnonymous = true, inputs = listOf(text, sign)),
    ))

    /**
     * Gives the blank one-page A4 PDF as Base64, the form that FileData stores and drawPlacedMarks
     * takes.
     */
    private fun pdf(): String = PDDocument().use { doc ->
        doc.addPage(PDPage(PDRectangle.A4))
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also(doc::save).toByteArray())
    }

    /** A stored document with its PDF (and an origin), unsigned. */
    private fun storedDocument(id: String): Document {
        db(host).files.save(FileData("file-$id", "$id.pdf", "application/pdf", pdf()))
        // The url's host is the test host, so signed-in users count as being on the document's own
        // instance. The link "/files/file-<id>" is expected on the page.
        val document = Document(id, "$id.pdf", "file-$id", "https://$host/d/Code$id", workflow = workflow, created = 1_700_000_000_000)
        db(host).documents.save(document)
        // The origin is keyed by the document url, which is why the delete test looks it up with
        // unsigned.url.
        db(host).recordDocumentOrigin(DocumentOrigin(document.url!!, host, "upload", userName = "Erika Muster"))
        return document
    }

    private fun ApplicationTestBuilder.setUp() = application {
        docsrv()
        // Mounts the whole app and adds one route that renders whatever pageBody currently holds.
        routing { get("/t") { call.respondKweb { doc.body { pageBody() } } } }
    }

    /** The page of [body], for a visitor or (with [session]) the signed-in admin. */
    private suspend fun ApplicationTestBuilder.page(session: String? = null, body: ElementCreator<*>.() -> Unit): String {
        pageBody = body
        // The Host header picks the db(host) data the page sees. A SESSION cookie is sent only
        // when a session id is given, which makes the request a signed-in one.
        return client.get("/t") { header(HttpHeaders.Host, host); session?.let { header(HttpHeaders.Cookie, "SESSION=$it") } }.bodyAsText()
    }

    private fun login(): String = generateRandomString(32).also {
        // Registers the random id as a session of this host's admin user. The !! throws if the
        // host has no admin.
        Sessions.start(host, it, db(host).users.findOne(User::isAdmin eq true)!!, "UA")
    }

    private fun <T> waitFor(probe: () -> T?): T = runBlocking {
        repeat(100) { probe()?.let { return@runBlocking it }; delay(50) }
        // Tries 100 times with a 50 ms pause, about 5 s in all, and returns the first non-null
        // value. Otherwise it throws IllegalStateException("timed out").
        error("timed out")
    }

    @Test
    fun `rules - available actions, placement inputs, signature check, valid keys`() {
        val document = Document("r1", url = "https://own.test/d/Abc", workflow = workflow)
        // When signed in on the url's own host, every action is offered in workflow order.
        assertEquals(listOf("Prüfer", "Kunde"), document.getAvailableWorkflowActions(true, "own.test")!!.map { it.role })
        // Without sign-in, only the action that allows anonymous signers remains.
        assertEquals(listOf("Kunde"), document.getAvailableWorkflowActions(false, "own.test")!!.map { it.role })
        // Being signed in on another host also yields only the anonymous action.
        assertEquals(listOf("Kunde"), document.getAvailableWorkflowActions(true, "other.test")!!.map { it.role })

        val key = PrivatePublicKeyPair.generate("k")
        val signature = document.makeSignature(key, "Prüfer", listOf(WorkflowInputResult("Vollständig", "true")), "Admin")
        assertTrue(signature.verify(key))
        // Changing signedBy breaks verification, so the signer name is covered by the signature.
        assertFalse(signature.copy(signedBy = "Mallory").verify(key))
        assertFalse(signature.verify(PrivatePublicKeyPair.generate("other")))
        val signed = document.copy(signatures = listOf(signature))
        // Once "Prüfer" has signed, that role is no longer offered.
        assertEquals(listOf("Kunde"), signed.getAvailableWorkflowActions(true, "own.test")!!.map { it.role })
        // The lookup gets a key id and returns null for unknown ids.
        assertTrue(signed.signaturesVerify { if (it == key._id) key else null })
        // Emptying the inputs also breaks verification, so the input results are signed too.
        assertFalse(signed.copy(signatures = listOf(signature.copy(inputs = emptyList()))).signaturesVerify { key })

        val kunde = workflow.actions!![1]
        // With no results and no index set, every input is placed.
        assertEquals(listOf(text, sign), placementInputsForCanvas(kunde))
        // A whitespace-only text answer drops the text input, while index 1 in the set keeps the
        // sign input.
        assertEquals(listOf(sign), placementInputsForCanvas(kunde, listOf(WorkflowInputResult("Bemerkung", " ")), setOf(1)))
        // A non-blank text answer keeps the text input, while an empty set drops the sign input.
        assertEquals(listOf(text), placementInputsForCanvas(kunde, listOf(WorkflowInputResult("Bemerkung", "ok")), emptySet()))

        val tomorrow = LocalDate.now().plusDays(1).toString()
        // A key counts only if its verification date is after today: a date of today fails, and so
        // does a key without verification.
        assertTrue(oldestValidKeyFilter(key.copy(verification = KeyVerification(tomorrow))))
        assertFalse(oldestValidKeyFilter(key.copy(verification = KeyVerification(LocalDate.now().toString()))))
        assertFalse(oldestValidKeyFilter(key))
    }

    @Test
    fun `the document page shows the info column, and the origin only to signed-in users`() = testApplication {
        setUp()
        storedDocument("view1")
        val visitor = page { div().new { handleDocumentView("view1") } }
        assertTrue("view1" in visitor && "/files/file-view1" in visitor, visitor)
        // The origin's uploader name is hidden from visitors. The signed-in admin sees it along
        // with the delete button.
        assertFalse("Erika Muster" in visitor)
        val admin = page(login()) { div().new { handleDocumentView("view1") } }
        assertTrue("Erika Muster" in admin && "Löschen" in admin, admin)
    }

    @Test
    fun `delete removes an unsigned document with its file and origin, and is blocked for a signed one`() = testApplication {
        setUp()
        val unsigned = storedDocument("del1")
        // Giving the document a bare signature and saving it makes it a signed document.
        val signed = storedDocument("del2").let { it.copy(signatures = listOf(Signature("del2", "Prüfer"))) }.also { db(host).documents.save(it) }
        var blocked: String? = null
        page {
            div().new {
                DeleteDocumentAction(this, unsigned, "gesperrt")()
                // For a signed document the action throws IllegalStateException carrying the
                // message passed in.
                blocked = assertThrows(IllegalStateException::class.java) { DeleteDocumentAction(this, signed, "gesperrt")() }.message
            }
        }
        assertNull(db(host).documents.findOneById("del1"))
        assertNull(db(host).files.findOneById("file-del1"))
        // The unsigned document's record, its file and its origin are all gone.
        assertNull(db(host).documentOrigins.findOneById(unsigned.url!!))
        assertEquals("gesperrt", blocked)
        // The blocked delete left the signed document in place.
        assertTrue(db(host).documents.findOneById("del2") != null)
    }

    @Test
    fun `signing through the form stores a verifying signature and its sign request, offers the next role, and picks the key`() = testApplication {
        setUp()
        val document = storedDocument("sign1")
        val role = KVar<WorkflowAction?>(null)
        val key = KVar<PrivatePublicKeyPair?>(null)
        // These KVars outlive the separate form() page calls. The form writes the chosen role and
        // key into them, and the footer receives its status text.
        val footer = KVar<String?>(null)
        val session = login()
        /** The sign form as the page opens it; [submit] then goes to SIGN and submits. */
        suspend fun form(session: String?, document: Document, role: KVar<WorkflowAction?>, key: KVar<PrivatePublicKeyPair?>, submit: Boolean) = page(session) {
            val state = KVar(DocumentSignState.GENERAL_DATA)
            val submitFlag = KVar(false)
            ModalView(this) { modal ->
                documentSignForm(document, modal, state, submitFlag, KVar(false), role, key, footer, KVar(0), KVar(0), false) { _, _ -> }
                if (submit) {
                    state.value = DocumentSignState.SIGN
                    // The state is set to SIGN before the submit flag is raised, so the submission
                    // happens in the signing step.
                    submitFlag.value = true
                }
            }
        }
        // The signed-in user is offered the first unsigned role; the instance's only key is taken
        form(session, document, role, key, false)
        // The signed-in user is offered the first role that has not signed yet.
        assertEquals("Prüfer", waitFor { role.value }.role)
        waitFor { key.value }
        form(session, document, role, key, true)
        val stored = waitFor { db(host).documents.findOneById("sign1")?.signatures?.singleOrNull() }
        // The unticked checkbox is stored as the result "false".
        assertEquals(listOf(WorkflowInputResult("Vollständig", "false")), stored.inputs)
        assertEquals("Admin ", stored.signedBy)
        // The mirrored sign request holds a signature equal to the stored one.
        assertEquals(stored, db(host).signRequests.findOne(DocumentSignRequest::documentUrl eq document.url)!!.signature)
        val signedDocument = db(host).documents.findOneById("sign1")!!
        // Verification finds each key in the host's key store by its id.
        assertTrue(signedDocument.signaturesVerify { db(host).keys.findOneById(it) })
        assertEquals(listOf("Kunde"), signedDocument.getAvailableWorkflowActions(true, host)!!.map { it.role })

        // A visitor with two valid keys gets the older one, and without a name is stopped
        val older = PrivatePublicKeyPair.generate("älter").copy(created = "2020-01-01T00:00", verification = KeyVerification("2999-01-01"))
        db(host).keys.save(older)
        db(host).keys.save(PrivatePublicKeyPair.generate("neuer").copy(created = "2021-01-01T00:00", verification = KeyVerification("2999-01-01")))
        val visitorKey = KVar<PrivatePublicKeyPair?>(null)
        val visitorRole = KVar<WorkflowAction?>(workflow.actions!![1])
        form(null, signedDocument, visitorRole, visitorKey, false)
        assertEquals(older._id, waitFor { visitorKey.value }._id)
        form(null, signedDocument, visitorRole, visitorKey, true)
        // An anonymous submit with required fields open sets the footer message and stores no
        // signature. The "1 offen" count is exact.
        assertEquals("Bitte Pflichtfelder prüfen (1 offen).", footer.value)
        // Only the earlier "Prüfer" signature remains.
        assertEquals(1, db(host).documents.findOneById("sign1")!!.signatures!!.size)
    }

    @Test
    fun `placed marks are drawn into the PDF, and each commit with mirroring becomes a sign request, listed newest first`() = testApplication {
        setUp()
        val marked = drawPlacedMarks(pdf(), listOf(
            PlacedMark(ImagePositionOnCanvas(0.1f, 0.8f, 0.3f, 0.05f), text = "Geprüft", footer = "Kunde   2024-01-01 10:00"),
            PlacedMark(ImagePositionOnCanvas(0.6f, 0.8f, 0.3f, 0.1f), png = Base64.getDecoder().decode(pdfPng())),
        ))
        PDDocument.load(Base64.getDecoder().decode(marked)).use { pdf ->
            val resources = pdf.getPage(0).resources
            // Each of the two marks, the text one included, ends up as an image XObject on the
            // page.
            assertEquals(2, resources.xObjectNames.count { resources.getXObject(it) is PDImageXObject })
        }

        val document = storedDocument("commit1")
        val key = db(host).keys.findOne()!!
        // Three signatures by the same key and role, told apart only by signedBy.
        val (first, second, unmirrored) = listOf("Commit Eins", "Commit Zwei", "Commit Drei").map { document.makeSignature(key, "Kunde", emptyList(), it) }
        val session = login()
        page(session) {
            runBlocking {
                listOf(first to true, second to true, unmirrored to false).forEach { (signature, mirror) ->
                    DocumentSignCommit(document, signature, this@page, mirror, false, this@page) { _, _ -> }(this)
                    // The third commit has mirroring off. The pause spaces the commits apart so
                    // the newest-first check at the end has a defined order.
                    delay(5)
                }
            }
        }
        // Every commit appends its signature to the document, in commit order.
        assertEquals(listOf(first, second, unmirrored), db(host).documents.findOneById("commit1")!!.signatures)
        // Only the two mirrored commits produced sign requests. They are sorted by signedBy
        // because the find order is not what is checked.
        assertEquals(listOf(first, second), db(host).signRequests.find(DocumentSignRequest::documentUrl eq document.url).map { it.signature!! }.sortedBy { it.signedBy })
        val list = page(session) { handleSignRequestList() }
        // "Commit Zwei" must appear, and before "Commit Eins", so the list puts the newer request
        // first.
        assertTrue(list.indexOf("Commit Zwei") in 0 until list.indexOf("Commit Eins"), list)
    }

    private fun pdfPng(): String {
        // A blank transparent 20×10 ARGB image, encoded as a Base64 PNG.
        val image = java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray())
    }
}
