package de.qualelin.docsrv.services

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM encryption of stored OAuth2 secrets under the key phrase in `DOCSRV_TOKEN_KEY`.
 * Without a key, or for a value it did not encrypt, a value passes as it is.
 */
object TokenEncryptionService {
    private const val PREFIX = "enc:v1:"

    /** The key phrase; read from the environment (tests may set it). */
    internal var keyPhrase: String? = System.getenv("DOCSRV_TOKEN_KEY")

    private fun key(): SecretKeySpec? = keyPhrase?.takeIf { it.isNotBlank() }?.let {
        SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()), "AES")
    }

    fun encryptTokenBestEffort(token: String): String {
        val key = key() ?: return token
        if (token.startsWith(PREFIX)) return token
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return PREFIX + Base64.getEncoder().encodeToString(iv + cipher.doFinal(token.toByteArray()))
    }

    fun decryptTokenBestEffort(token: String): String {
        val key = key() ?: return token
        if (!token.startsWith(PREFIX)) return token
        return runCatching {
            val bytes = Base64.getDecoder().decode(token.removePrefix(PREFIX))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            String(cipher.doFinal(bytes, 12, bytes.size - 12))
        }.getOrDefault(token)
    }
}
