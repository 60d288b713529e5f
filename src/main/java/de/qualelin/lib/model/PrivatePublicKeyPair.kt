package de.qualelin.lib.model

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID

/** A signing key pair (EC P-256), the keys stored as Base64 of their encoded forms. */
data class PrivatePublicKeyPair(
    var _id: String? = null,
    var verboseName: String? = null,
    var created: String? = null,
    var verification: KeyVerification? = null,
    var publicKey: String? = null,
    var privateKey: String? = null
) {
    fun sign(data: String): String {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)))
        return Base64.getEncoder().encodeToString(Signature.getInstance(ALGORITHM).run { initSign(key); update(data.toByteArray()); sign() })
    }

    fun verify(data: String, signature: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))
        Signature.getInstance(ALGORITHM).run { initVerify(key); update(data.toByteArray()); verify(Base64.getDecoder().decode(signature)) }
    }.getOrDefault(false)

    companion object {
        private const val ALGORITHM = "SHA256withECDSA"

        fun generate(verboseName: String): PrivatePublicKeyPair {
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val encoder = Base64.getEncoder()
            return PrivatePublicKeyPair(UUID.randomUUID().toString(), verboseName, LocalDateTime.now().toString(), null,
                encoder.encodeToString(pair.public.encoded), encoder.encodeToString(pair.private.encoded))
        }
    }
}

/** The verification of a key: until when its signatures count as valid (ISO date). */
data class KeyVerification(var signatureValidUntil: String? = null)
