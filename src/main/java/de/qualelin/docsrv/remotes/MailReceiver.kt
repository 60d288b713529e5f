/*
 * Opens a javax.mail Store for inbound mail and wraps it so callers can fetch unseen INBOX
 * messages, flag them for deletion and close the connection. The companion's connect picks one of
 * two paths by provider: a password login over implicit-TLS IMAP or POP3, or an XOAUTH2 login over
 * IMAP. The OAuth2 path first refreshes an expired access token and reports any changed config
 * through onTokenRefreshed so the caller can persist it. After an authentication rejection it
 * forces one refresh and one retry. Connection failures are logged, passed to onError and turned
 * into a null result.
 */
package de.qualelin.docsrv.remotes

import de.qualelin.docsrv.model.InboundMailConfig
import de.qualelin.docsrv.model.InboundMailProtocol
import de.qualelin.docsrv.model.MailProvider
import de.qualelin.docsrv.services.GenericOAuth2Service
import de.qualelin.docsrv.services.TokenEncryptionService
import java.time.Instant
import java.util.Properties
import javax.mail.AuthenticationFailedException
import javax.mail.Folder
import javax.mail.Message
import javax.mail.Session
import javax.mail.Store

/**
 * Owns the store it is given: receive opens its INBOX and close disconnects it.
 */
class MailReceiver(private val store: Store) {

    companion object {
        /**
         * Subtracted from the stored expiry so a token is refreshed a minute early; with expiry
         * 1000 and now 950, 940 > 950 is false and a refresh runs.
         */
        private const val TOKEN_EXPIRY_BUFFER_SECONDS = 60L

        fun connect(
            conf: InboundMailConfig,
            onTokenRefreshed: ((InboundMailConfig) -> Unit)? = null,
            onError: ((Exception) -> Unit)? = null,
        ): MailReceiver? {
            // A null provider is treated as generic IMAP, and missing legacy fields become IMAP or
            // empty strings instead of failing before the connection attempt.
            return when (conf.provider) {
                null, MailProvider.IMAP_GENERIC -> connectLegacy(
                    protocol = conf.protocol ?: InboundMailProtocol.IMAP,
                    server = conf.server ?: "",
                    user = conf.user ?: "",
                    pass = conf.password ?: "",
                    onError = onError,
                )
                MailProvider.OAUTH2 -> connectOAuth2(conf, onTokenRefreshed, onError)
            }
        }

        /**
         * Returns conf itself when nothing changed, which callers detect by identity. A failed
         * refresh returns a copy flagged for reconnect, or conf itself if the flag is already set.
         */
        private fun refreshedConfigIfExpired(
            conf: InboundMailConfig,
            force: Boolean = false,
        ): InboundMailConfig {
            val expiresAt = conf.tokenExpiresAt
            // A missing expiry counts as expired, and force skips this check altogether.
            if (!force && expiresAt != null && expiresAt - TOKEN_EXPIRY_BUFFER_SECONDS > Instant.now().epochSecond) {
                return conf
            }

            // Without a stored refresh token or OAuth2 settings no refresh is possible, so conf
            // comes back unchanged.
            val encryptedRefreshToken = conf.oauthRefreshToken ?: return conf
            val oauth2Cfg = conf.oauth2Config ?: return conf

            return try {
                // The stored refresh token and client secret are decrypted only for the token
                // request. The config returned keeps tokens in their encrypted form.
                val refreshToken = TokenEncryptionService.decryptTokenBestEffort(encryptedRefreshToken)
                val effectiveCfg = oauth2Cfg.copy(
                    clientSecret = oauth2Cfg.clientSecret?.let { TokenEncryptionService.decryptTokenBestEffort(it) }
                )

                logger.info(
                    "Refreshing OAuth2 access token " +
                        "(reason: ${if (force) "IMAP authentication rejected" else "expired or missing expiry"})"
                )

                val tokenResp = GenericOAuth2Service(effectiveCfg).refreshAccessToken(refreshToken)
                val encryptedAccessToken = TokenEncryptionService.encryptTokenBestEffort(tokenResp.access_token)
                // Keeps the old encrypted refresh token when the response carries no new one.
                val newRefreshToken = tokenResp.refresh_token?.let { TokenEncryptionService.encryptTokenBestEffort(it) }
                    ?: conf.oauthRefreshToken

                conf.copy(
                    oauthAccessToken = encryptedAccessToken,
                    oauthRefreshToken = newRefreshToken,
                    tokenExpiresAt = Instant.now().plusSeconds(tokenResp.expires_in).epochSecond,
                    oauthReconnectRequired = false,
                )
            } catch (e: Exception) {
                logger.error(
                    "OAuth2 token refresh failed " +
                        "(reason: ${if (force) "IMAP authentication rejected" else "expired or missing expiry"})",
                    e,
                )
                // Avoids a copy when the flag is already set, so the result stays identical to
                // conf and connectOAuth2 does not report it again.
                if (conf.oauthReconnectRequired == true) conf else conf.copy(oauthReconnectRequired = true)
            }
        }

        private fun connectOAuth2(
            conf: InboundMailConfig,
            onTokenRefreshed: ((InboundMailConfig) -> Unit)? = null,
            onError: ((Exception) -> Unit)? = null,
        ): MailReceiver? {
            try {
                val effectiveConf = refreshedConfigIfExpired(conf)
                // Identity decides whether the config changed, so the callback also fires when a
                // failed refresh newly sets the reconnect flag.
                if (effectiveConf !== conf && onTokenRefreshed != null) {
                    onTokenRefreshed(effectiveConf)
                }

                // Known provider names map to fixed hosts. Otherwise the configured server is
                // used, or a fixed default host. The port is 993 in every case.
                val (host, port) = when (effectiveConf.oauth2Config?.providerName) {
                    "Google" -> Pair("imap.gmail.com", 993)
                    "Microsoft" -> Pair("outlook.office365.com", 993)
                    "Yahoo" -> Pair("imap.mail.yahoo.com", 993)
                    else -> Pair(effectiveConf.server ?: "imap.example.com", 993)
                }
                logger.info("Connecting to $host via OAuth2 XOAUTH2")

                val props = Properties().apply {
                    put("mail.imap.host", host)
                    put("mail.imap.port", port.toString())
                    // With XOAUTH2 the decrypted access token is passed as the password to
                    // store.connect below.
                    put("mail.imap.auth.mechanisms", "XOAUTH2")
                    put("mail.imap.peek", "true")
                    put("mail.imap.starttls.enable", "true")
                    put("mail.imap.ssl.enable", "true")
                    put("mail.imap.connectiontimeout", "10000")
                    put("mail.imap.timeout", "10000")
                    put("mail.imap.writetimeout", "10000")
                }

                val session = Session.getInstance(props)
                val store = session.getStore("imap")

                // A missing access token throws here and ends in the outer catch, so onError
                // receives it and null is returned.
                val accessToken = TokenEncryptionService.decryptTokenBestEffort(
                    effectiveConf.oauthAccessToken ?: throw IllegalStateException("No access token configured")
                )
                logger.info("Connecting to IMAP store...")
                try {
                    store.connect(host, port, effectiveConf.userEmail, accessToken)
                    logger.info("IMAP connection established.")
                    return MailReceiver(store)
                } catch (ex: AuthenticationFailedException) {
                    // Close failures are only logged so they do not replace the authentication
                    // error.
                    runCatching { if (store.isConnected) store.close() }
                        .onFailure { logger.warn("Could not close rejected IMAP connection", it) }

                    // Only retry once, and only if the token was not just refreshed
                    if (effectiveConf !== conf || conf.oauthRefreshToken.isNullOrBlank()) {
                        logger.error("IMAP authentication rejected; no further refresh attempt available", ex)
                        throw ex
                    }

                    logger.warn("IMAP authentication rejected before access token expiry; refreshing once and retrying")
                    // Refreshes from the original conf regardless of expiry. A failed refresh
                    // leaves the encrypted access token unchanged.
                    val forcedRefreshedConf = refreshedConfigIfExpired(conf, force = true)
                    // An unchanged encrypted token means no usable refresh happened; the callback
                    // still persists a newly set reconnect flag before giving up.
                    if (forcedRefreshedConf.oauthAccessToken == conf.oauthAccessToken) {
                        if (forcedRefreshedConf !== conf && onTokenRefreshed != null) {
                            onTokenRefreshed(forcedRefreshedConf)
                        }
                        logger.error("IMAP retry skipped because access token refresh did not produce a new token")
                        throw ex
                    }

                    // The new tokens are reported before the retry so they are kept even if the
                    // retry fails.
                    if (onTokenRefreshed != null) {
                        onTokenRefreshed(forcedRefreshedConf)
                    }

                    // A new store from the same session, since the rejected one has been closed.
                    val retryStore = session.getStore("imap")
                    try {
                        retryStore.connect(
                            host,
                            port,
                            forcedRefreshedConf.userEmail,
                            TokenEncryptionService.decryptTokenBestEffort(forcedRefreshedConf.oauthAccessToken!!),
                        )
                        logger.info("IMAP connection established after access token refresh")
                        return MailReceiver(retryStore)
                    } catch (retryEx: Exception) {
                        runCatching { if (retryStore.isConnected) retryStore.close() }
                            .onFailure { logger.warn("Could not close retried IMAP connection", it) }
                        logger.error("IMAP connection failed after successful access token refresh", retryEx)
                        // Errors from either attempt reach the outer catch, which logs again,
                        // calls onError and returns null.
                        throw retryEx
                    }
                }
            } catch (ex: Exception) {
                logger.error("Failed to connect via OAuth2.", ex)
                onError?.invoke(ex)
                return null
            }
        }

        private fun connectLegacy(
            protocol: InboundMailProtocol,
            server: String,
            user: String,
            pass: String,
            onError: ((Exception) -> Unit)? = null,
        ): MailReceiver? {
            return try {
                // Both protocols use implicit-TLS ports and the matching "s" store names.
                val (port, protocolString) = when (protocol) {
                    InboundMailProtocol.IMAP -> Pair(993, "imaps")
                    InboundMailProtocol.POP3 -> Pair(995, "pop3s")
                }

                logger.info("Connecting $protocolString to $server port $port user $user")

                val props = Properties().apply {
                    // Property names carry the protocol so the ten-second timeouts apply to the
                    // store actually chosen.
                    put("mail.$protocolString.connectiontimeout", "10000")
                    put("mail.$protocolString.timeout", "10000")
                    put("mail.$protocolString.writetimeout", "10000")
                    if (protocolString == "imaps") {
                        // Peek keeps reading message content from setting the SEEN flag, so only
                        // explicit flag changes alter what the unseen search finds.
                        put("mail.imaps.peek", "true")
                    }
                }

                val session = Session.getInstance(props)
                val store = session.getStore(protocolString)

                logger.info("Connecting to $protocolString store...")
                store.connect(server, port, user, pass)
                logger.info("$protocolString connection established.")

                MailReceiver(store)
            } catch (ex: Exception) {
                logger.error("Failed to connect to mail server.", ex)
                onError?.invoke(ex)
                return null
            }
        }
    }

    /**
     * Returns unseen messages oldest first together with the still-open folder, which the caller
     * must close. Read-write mode is what lets markAsDeleted change flags.
     */
    fun receive(): Pair<List<Message>, Folder> {
        val inbox = store.getFolder("INBOX")

        logger.info("About to open INBOX folder (READ_WRITE)...")

        inbox.open(Folder.READ_WRITE)

        logger.info("INBOX folder opened.")
        logger.info("About to search for unseen messages...")

        val messages = inbox.search(javax.mail.search.FlagTerm(javax.mail.Flags(javax.mail.Flags.Flag.SEEN), false))

        logger.info("Message search completed. Found ${messages.size} messages.")

        // Sorts in place by received date. A message without one compares as null, which compareBy
        // puts first.
        if (messages.size > 1) {
            messages.sortWith(compareBy<Message> { it.receivedDate })
        }

        return Pair(messages.toList(), inbox)
    }

    fun markAsDeleted(message: Message) {
        logger.info("Marking successfully imported message with subject ${message.subject} for deletion")
        // Only sets the flag; the message is removed when the folder is closed with expunge, which
        // shouldExpungeOnClose asks callers to do.
        message.setFlag(javax.mail.Flags.Flag.DELETED, true)
    }

    fun shouldExpungeOnClose() = true

    /**
     * Errors are logged and swallowed so this is usable in cleanup code. An already disconnected
     * store is left alone.
     */
    fun close() {
        try {
            if (store.isConnected) {
                store.close()
            }
        } catch (ex: Exception) {
            logger.warn("Could not close mail store: ${ex.message}", ex)
        }
    }
}
