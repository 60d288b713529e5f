/*
 * A named SLF4J logger for the OAuth2 code, apart from the docsrv logger.
 */
package de.qualelin.docsrv.api

import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val oauth2Logger: Logger = LoggerFactory.getLogger("de.qualelin.docsrv.api.oauth2")
