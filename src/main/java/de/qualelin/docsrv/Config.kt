package de.qualelin.docsrv

import de.qualelin.lib.resolveCronSecretToken

/**
 * Only a case-insensitive "true" enables insecure HTTP; unset or other values mean false.
 */
fun allowInsecureHttp(): Boolean = System.getenv("DOCSRV_ALLOW_INSECURE_HTTP")?.equals("true", ignoreCase = true) ?: false

/**
 * Cron secret token, read once from the `DOCSRV_CRON_SECRET_TOKEN` env var
 * and resolved via [resolveCronSecretToken].
 */
private val resolvedCronSecretToken: String? by lazy {
    resolveCronSecretToken(System.getenv("DOCSRV_CRON_SECRET_TOKEN"), true)
}

fun cronSecretToken(): String? = resolvedCronSecretToken
