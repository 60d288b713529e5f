package de.qualelin.docsrv.model

/** A doctag: the link https://<hostname>/d/<code> that a document's QR code carries. */
class DocumentId(val hostname: String, val code: String) {
    val fullUrl: String get() = "https://$hostname/d/$code"

    companion object {
        private val pattern = Regex("^https?://([^/?#]+)/d/([A-Za-z0-9]+)(\\.pdf)?$")

        fun isValid(url: String): Boolean = pattern.matches(url.trim())

        /** Parses a doctag, also in its DIRECT_PDF form; throws for anything else. */
        fun parse(url: String): DocumentId {
            val match = requireNotNull(pattern.matchEntire(url.trim())) { "Not a doctag: $url" }
            return DocumentId(match.groupValues[1].substringBefore(':').lowercase(), match.groupValues[2])
        }
    }
}

/** The QR code content for a doctag: INTERACTIVE opens the document page, DIRECT_PDF answers with the PDF. */
fun qrCodeContentUrl(doctag: String, target: QrCodeTarget): String =
    if (target == QrCodeTarget.DIRECT_PDF) "$doctag.pdf" else doctag
