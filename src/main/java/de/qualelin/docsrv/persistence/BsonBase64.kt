package de.qualelin.docsrv.persistence

import java.util.Base64

/**
 * Base64 converter for BSON binary data.
 */
public object BsonBase64 {
    /**
     * Returns the byte content stored in MongoDB as a Base64 string.
     */
    public fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * Decodes the byte content loaded from MongoDB.
     */
    public fun decode(value: String?): ByteArray = Base64.getDecoder()
        .decode(requireNotNull(value) { "Missing Base64 file content" })
}
