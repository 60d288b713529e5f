/*
 * Data classes and enums for an instance's stored settings, all nested under DocsrvConfig. Every
 * field is mutable and defaults to null or an empty string.
 */
package de.qualelin.docsrv.model

/** The settings of one instance, stored with _id "1" in its database. */
data class DocsrvConfig(
    var _id: String? = null,
    var hostname: String = "",
    var inboundMail: InboundMailConfig? = null,
    var security: SecurityConfig? = null,
    var workflow: WorkflowConfig? = null
)

data class SecurityConfig(
    var qrCodeMode: QrCodeMode? = null,
    var defaultKeyForAnonymousSubmissions: String? = null
)

/**
 * bootstrap sets defaultWorkflowId to the first workflow read from workflows.json.
 */
data class WorkflowConfig(var defaultWorkflowId: String? = null)

enum class QrCodeMode { INTERACTIVE, CHOOSE_ON_UPLOAD }

/**
 * DIRECT_PDF makes qrCodeContentUrl append ".pdf", which handleDoctag answers with the PDF itself;
 * INTERACTIVE leads to the document page.
 */
enum class QrCodeTarget { INTERACTIVE, DIRECT_PDF }

enum class MailProvider { IMAP_GENERIC, OAUTH2 }

enum class InboundMailProtocol { IMAP, POP3 }

data class InboundMailConfig(
    var provider: MailProvider? = null,
    var protocol: InboundMailProtocol? = null,
    var server: String? = null,
    var user: String? = null,
    var password: String? = null,
    var userEmail: String? = null,
    var oauth2Config: OAuth2Config? = null,
    var oauthAccessToken: String? = null,
    var oauthRefreshToken: String? = null,
    var tokenExpiresAt: Long? = null,
    var oauthReconnectRequired: Boolean? = null
)

data class OAuth2Config(
    var providerName: String? = null,
    var clientId: String? = null,
    var clientSecret: String? = null,
    var authorizationEndpoint: String? = null,
    var tokenEndpoint: String? = null,
    var scope: String? = null,
    var redirectUri: String? = null
)
