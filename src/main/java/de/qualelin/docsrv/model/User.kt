package de.qualelin.docsrv.model

import com.fasterxml.jackson.annotation.JsonInclude
import java.time.ZonedDateTime

/**
 * sessions holds one entry per login and is rewritten whole whenever it changes, but for expired
 * entries of a cached login, which are pulled alone. lastLoginAt is left out of JSON while null.
 */
data class User(
    var _id: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    var emailAdress: String? = null,
    var passwordHash: String? = null,
    var passwordResetTokenHash: String? = null,
    var passwordResetExpiresAt: ZonedDateTime? = null,
    var created: ZonedDateTime? = null,
    var sessions: List<Session>? = null,
    var isAdmin: Boolean? = null,
    var defaultKeyId: String? = null,
    var canvasPlacementPreferences: MutableMap<String, CanvasPlacementRect>? = null,
    @get:JsonInclude(JsonInclude.Include.NON_NULL)
    var lastLoginAt: ZonedDateTime? = null
)
