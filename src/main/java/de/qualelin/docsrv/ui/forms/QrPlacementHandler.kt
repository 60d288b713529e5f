/*
 * Handles the browser's QR placement callback. It decodes the coordinates, stamps the doctag QR
 * code into the PDF, and passes the updated file and form values to onSubmit.
 */
package de.qualelin.docsrv.ui.forms

import de.qualelin.docsrv.PdfFormDocument
import de.qualelin.docsrv.insertDoctagIntoPDF
import de.qualelin.docsrv.model.FileData
import de.qualelin.docsrv.model.QrCodeTarget
import de.qualelin.docsrv.logger
import kweb.state.KVar
import de.qualelin.docsrv.gson

internal class QrPlacementHandler(
    private val fieldResult: KVar<Map<String, KVar<String>>>,
    private val file: FileData,
    private val qrCodeContent: String,
    private val qrCodeTarget: QrCodeTarget,
    private val pdfForm: PdfFormDocument?,
    private val onSubmit: (FileData, String, Map<String, String>) -> Unit,
    private val doctag: String,
    private val whenDone: () -> Unit
) : (Any) -> Unit {
    override fun invoke(inputData: Any) {
        // The callback payload is read as JSON text through its toString.
        val dto = inputData.toString().let { gson.fromJson<DoctagPlacementCallback>(it, DoctagPlacementCallbackType().type) }
        logger.info("QR Code shall be placed at position x/y=${dto.x}/${dto.y}pt with size x/y=${dto.sizeX}/${dto.sizeY}pt")
        // Form values sent in the callback take priority. Otherwise the current value of each
        // field KVar is used.
        val formData = dto.formData ?: fieldResult.value.mapValues { it.value.value }
        try {
            // This replaces the file's base64 content with the stamped PDF. The last argument says
            // whether a form was parsed. A null base64Content throws at the !! check.
            file.base64Content = insertDoctagIntoPDF(
                file.base64Content!!,
                qrCodeContent,
                dto.x,
                dto.y,
                dto.sizeX,
                dto.sizeY,
                formData,
                qrCodeTarget,
                pdfForm != null
            )
            onSubmit(file, doctag, formData)
        }
        finally {
            // whenDone runs even if insertion or onSubmit throws. onSubmit runs only after a
            // successful insertion.
            whenDone()
        }
    }
}
