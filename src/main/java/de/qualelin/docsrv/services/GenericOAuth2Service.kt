/*
 * Runs the OAuth2 authorization-code flow against endpoints taken from the config.
 * authorizationUrl builds the provider's login URL. The code that comes back goes to
 * exchangeCodeForTokens, and a stored refresh token goes to refreshAccessToken. Both post a form
 * through postToTokenEndpoint, which adds the client credentials and parses the JSON answer into
 * OAuth2TokenResponse. form drops blank parameters and URL-encodes the values.
 */
package de.qualelin.docsrv.services

import de.qualelin.docsrv.gson
import de.qualelin.docsrv.model.OAuth2Config
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** The token endpoint's JSON answer. */
class OAuth2TokenResponse(
    val access_token: String,
    val refresh_token: String?,
    val expires_in: Long,
)

/** OAuth2 authorization-code flow against the endpoints of [config] (client secret already decrypted). */
class GenericOAuth2Service(private val config: OAuth2Config) {

    /** The provider's login page that starts the flow; the provider sends the browser back to the redirect URI. */
    fun authorizationUrl(state: String): String {
        val endpoint = config.authorizationEndpoint ?: error("No authorization endpoint configured")
        return endpoint + (if ('?' in endpoint) "&" else "?") + form(
            "response_type" to "code",
            "client_id" to config.clientId,
            "redirect_uri" to config.redirectUri,
            "scope" to config.scope,
            "state" to state,
            "access_type" to "offline",
            "prompt" to "consent",
        )
    }

    /**
     * The redirect URI is sent again because the token endpoint compares it with the one from the
     * authorization request.
     */
    fun exchangeCodeForTokens(code: String): OAuth2TokenResponse =
        postToTokenEndpoint("grant_type" to "authorization_code", "code" to code, "redirect_uri" to config.redirectUri)

    /**
     * The answer's refresh_token may be null, so callers decide whether to keep the old one.
     */
    fun refreshAccessToken(refreshToken: String): OAuth2TokenResponse =
        postToTokenEndpoint("grant_type" to "refresh_token", "refresh_token" to refreshToken)

    /**
     * Client id and secret go into the form body, not an Authorization header. Each call builds a
     * new HttpClient with a 10 s connect timeout and a 20 s request timeout.
     */
    private fun postToTokenEndpoint(vararg params: Pair<String, String?>): OAuth2TokenResponse {
        val body = form(*params, "client_id" to config.clientId, "client_secret" to config.clientSecret)
        val request = HttpRequest.newBuilder(URI(config.tokenEndpoint ?: error("No token endpoint configured")))
            .timeout(Duration.ofSeconds(20))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
            .send(request, HttpResponse.BodyHandlers.ofString())
        // Any non-2xx status throws an IllegalStateException carrying the status and the raw body.
        check(response.statusCode() in 200..299) { "Token endpoint answered ${response.statusCode()}: ${response.body()}" }
        val tokens = gson.fromJson(response.body(), OAuth2TokenResponse::class.java)
        // Gson ignores Kotlin nullability, so an empty body gives null and a missing access_token
        // field leaves the property null; both are rejected here.
        check(tokens?.access_token != null) { "Token endpoint answered without access_token: ${response.body()}" }
        return tokens
    }

    /**
     * A pair with a null or blank value is dropped entirely; for example, an unset scope sends no
     * scope parameter. Keys are not encoded.
     */
    private fun form(vararg params: Pair<String, String?>): String = params
        .filter { !it.second.isNullOrBlank() }
        .joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
}
