package de.qualelin.docsrv.model

/**
 * Provenance record: who/what introduced a document into the system.
 */
data class DocumentOrigin(
    val _id: String,
    val instanceHostname: String,
    val source: String,
    val userId: String? = null,
    val userName: String? = null,
    val mailSender: String? = null
) {
    /** Visible only to authenticated users on the instance with a matching, non-blank hostname. */
    fun isVisibleTo(isAuthenticated: Boolean, hostname: String): Boolean =
        isAuthenticated &&
            instanceHostname.isNotBlank() &&
            instanceHostname.trim().equals(hostname.trim(), ignoreCase = true)
}
