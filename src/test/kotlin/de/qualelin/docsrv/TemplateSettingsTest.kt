/*
 * Drives the template upload, rename and delete handlers in sequence on one Kweb page. They share
 * a templates list and an error KVar with the rendered settings content. After each step a
 * snapshot of "error [file names]" is noted, and the whole list is compared once the request has
 * returned. Later steps depend on earlier ones, since rename and delete act on the single template
 * the upload created.
 */
package de.qualelin.docsrv

import de.qualelin.docsrv.model.PdfTemplate
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.ui.FileUpload
import de.qualelin.docsrv.ui.settings.DeleteTemplateHandler
import de.qualelin.docsrv.ui.settings.RenameTemplateHandler
import de.qualelin.docsrv.ui.settings.UploadTemplateHandler
import de.qualelin.docsrv.ui.settings.templateSettingsContent
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.server.application.call
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kweb.div
import kweb.html.events.MouseEvent
import kweb.new
import kweb.respondKweb
import kweb.state.KVar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TemplateSettingsTest {
    init { TestDb.start() }

    /**
     * A synthetic click for the handlers that are invoked with a MouseEvent.
     */
    private val click = MouseEvent("click", 1, false, 0, 0, 0f, 0f, false, false, screenX = 0, screenY = 0, shiftKey = false)

    @Test
    fun `a template is uploaded, renamed and deleted`() = testApplication {
        val seen = mutableListOf<String>()
        application {
            docsrv()
            routing {
                get("/t") {
                    call.respondKweb {
                        doc.body {
                            val templates = KVar<List<PdfTemplate>>(emptyList())
                            val error = KVar<String?>(null)
                            // Snapshot format: the error text, or "null", followed by the template
                            // file names.
                            fun state() = "${error.value} ${templates.value.map { it.fileName }}"
                            div().new { templateSettingsContent(error, templates, "Anna Admin", this@body) }
                            div().new {
                                val upload = UploadTemplateHandler(error, "Anna Admin", this, templates, this@body)
                                // A file that is neither named nor typed as PDF is refused with an
                                // error, and the list stays empty.
                                upload(FileUpload("liste.txt", "data:text/plain;base64,aGFsbG8="))
                                seen += state()
                                // The uppercase ".PDF" name is accepted and kept as given. The
                                // expected fileData is the data URL's Base64 part after the comma.
                                upload(FileUpload("Vertrag.PDF", "data:application/pdf;base64,JVBERi0xLjQ="))
                                val tpl = templates.value.single()
                                seen += "${state()} ${tpl.fileData} ${tpl.createdBy}"
                                val name = KVar("   ")
                                val rename = RenameTemplateHandler(name, error, this@body, this, tpl, templates)
                                // A name of only spaces is refused, and the template keeps its old
                                // name.
                                rename(click)
                                seen += state()
                                name.value = "  Mietvertrag "
                                // The new name is stored trimmed.
                                rename(click)
                                seen += state()
                                DeleteTemplateHandler(this, templates.value.single(), templates)(click)
                                // The count shows the template also left the pdfTemplates
                                // collection, not just the list.
                                seen += "${state()} ${db().pdfTemplates.countDocuments()}"
                            }
                        }
                    }
                }
            }
        }
        client.get("/t") { header(HttpHeaders.Host, "templates.test") }
        assertEquals(listOf(
            "Nur PDF-Dateien sind erlaubt. []",
            "null [Vertrag.PDF] JVBERi0xLjQ= Anna Admin",
            "Der Vorlagenname darf nicht leer sein. [Vertrag.PDF]",
            "null [Mietvertrag]",
            "null [] 0",
        ), seen)
    }
}
