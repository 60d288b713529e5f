package de.qualelin.lib

import org.slf4j.LoggerFactory
import java.io.File
import java.security.SecureRandom
import java.util.Base64

private val cronSecretLogger = LoggerFactory.getLogger("de.qualelin.lib.cronSecret")

/** Default shared storage path for a root-managed cron secret token. */
const val DEFAULT_CRON_SECRET_FILE = "/root/docsrv-cron-secret.env"

/** Environment key for the bootstrap cron secret token. */
const val CRON_SECRET_ENV_KEY = "DOCSRV_CRON_SECRET_TOKEN"

/**
 * Resolve the bootstrap cron secret token.
 *
 * Resolution order:
 * 1) Non-blank [explicitEnvValue]
 * 2) Existing value in [sharedFilePath]
 * 3) Optional generation and persistence to [sharedFilePath] when [generateIfMissing] is true
 *
 * @param explicitEnvValue Current env value for [CRON_SECRET_ENV_KEY], if present.
 * @param generateIfMissing Whether a new token should be generated and persisted when absent.
 * @param sharedFilePath Path to the shared `.env`-style cron secret file.
 * @return Resolved cron secret token or null when unavailable.
 */
fun resolveCronSecretToken(
    explicitEnvValue: String?,
    generateIfMissing: Boolean,
    sharedFilePath: String = DEFAULT_CRON_SECRET_FILE
): String? {
    // A non-blank env value wins over the file, even if they differ, and is returned untrimmed.
    if (!explicitEnvValue.isNullOrBlank()) return explicitEnvValue

    val sharedFile = File(sharedFilePath)
    // A missing file, missing key or blank value all fall through to generation.
    existingFileValue(sharedFile, CRON_SECRET_ENV_KEY)?.let { return it }

    // Without generation, an absent token yields null and nothing is written.
    if (!generateIfMissing) return null

    return try {
        val generatedToken = generateSecretToken()
        // Persisted before returning, so a token is returned only if it was stored; a failed write
        // yields null.
        appendEnvFileEntry(sharedFile, CRON_SECRET_ENV_KEY, generatedToken)
        cronSecretLogger.info("Generated new cron secret token and stored it in $sharedFilePath")
        generatedToken
    } catch (ex: Exception) {
        cronSecretLogger.warn("Could not persist generated cron secret token to $sharedFilePath: ${ex.message}")
        null
    }
}

private fun existingFileValue(file: File, key: String): String? {
    if (!file.exists()) return null
    // Only the first line that starts exactly with "KEY=" and has a value counts; " KEY=" or
    // "export KEY=" is ignored, and so is a blank "KEY=", so a token appended after it is found.
    val line = file.readLines().firstOrNull { it.startsWith("$key=") && it.substringAfter("=").isNotBlank() } ?: return null
    // Takes everything after the first '=', so "K=a=b" yields "a=b".
    return line.substringAfter("=").trim().takeIf { it.isNotBlank() }
}

private fun appendEnvFileEntry(file: File, key: String, value: String) {
    file.parentFile?.mkdirs()
    val currentContent = if (file.exists()) file.readText() else ""
    // Keeps the new entry on its own line: "A=1" becomes "A=1\nK=tok\n".
    val needsNewline = currentContent.isNotEmpty() && !currentContent.endsWith("\n")
    file.appendText((if (needsNewline) "\n" else "") + "$key=$value\n")
}

private fun generateSecretToken(): String {
    val bytes = ByteArray(32)
    SecureRandom().nextBytes(bytes)
    // 32 bytes encode to 43 URL-safe characters without padding.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
