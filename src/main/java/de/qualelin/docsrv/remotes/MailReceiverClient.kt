/*
 * Defines the logger shared by the remotes package and extracts the sender address from a From
 * header.
 */
package de.qualelin.docsrv.remotes

import javax.mail.internet.InternetAddress
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger("de.qualelin.lib.mail_receiver")

/**
 * Takes the first parsed address, trimmed. Null, blank or unparseable input yields null.
 */
fun mailImportSenderAddress(fromAddress: String?): String? =
    fromAddress?.let { header ->
        runCatching { InternetAddress.parseHeader(header, false).firstOrNull()?.address }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }
