package de.qualelin.docsrv

import de.qualelin.lib.CRON_SECRET_ENV_KEY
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
    resolveCronSecretToken(System.getenv(CRON_SECRET_ENV_KEY), true)
}

fun cronSecretToken(): String? = resolvedCronSecretToken

fun port(): Int = System.getenv("DOCSRV_PORT")?.toIntOrNull() ?: 8080

fun mongoUrl(): String = System.getenv("DOCSRV_MONGO_URL") ?: "mongodb://127.0.0.1:27017"

/** The first user of a new instance, an admin. */
fun adminEmail(): String = System.getenv("DOCSRV_ADMIN_EMAIL") ?: "admin@localhost"

fun adminPassword(): String = System.getenv("DOCSRV_ADMIN_PASSWORD") ?: "admin"
