package de.qualelin.docsrv.model

import java.time.ZonedDateTime

data class FileData(
    var _id: String? = null,
    var name: String? = null,
    var contentType: String? = null,
    var base64Content: String? = null
)

data class PdfTemplate(
    val _id: String? = null,
    val fileName: String = "",
    val fileData: String = "",
    val createdBy: String = ""
)

/** A sign given on this instance for a document whose doctag belongs to another instance. */
data class DocumentSignRequest(
    val _id: String? = null,
    val documentUrl: String? = null,
    val signature: Signature? = null,
    val timestamp: Long? = null
)

/** A tag: documents whose text contains one of its words get it. */
data class Tag(
    val _id: String? = null,
    val name: String? = null,
    val words: List<String>? = null
)

data class NotificationRule(val _id: String? = null)

data class CanvasPlacementRect(
    val x: Float,
    val y: Float,
    val sizeX: Float,
    val sizeY: Float
)

data class Session(
    val sessionId: String,
    val expires: ZonedDateTime,
    val userAgent: String
)

/** The stored tags of which a word occurs in the text, ignoring case. */
fun determineMatchingTags(fullText: String?, tags: List<Tag>): List<Tag> =
    if (fullText.isNullOrBlank()) emptyList()
    else tags.filter { tag -> (tag.words.orEmpty() + listOfNotNull(tag.name)).any { it.isNotBlank() && fullText.contains(it, ignoreCase = true) } }

/** The text kept with a document: the stored one, else the one just extracted (null when blank). */
fun resolveDocumentFullText(existingFullText: String?, extractedFullText: String): String? =
    existingFullText?.takeIf { it.isNotBlank() } ?: extractedFullText.takeIf { it.isNotBlank() }
