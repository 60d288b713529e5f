/*
 * Keeps logged-in users in an in-memory cache keyed by session id, backed by the session list
 * stored on each user document. start appends a fourteen-day session and saves the user before
 * caching it. get tries the cache first, then looks the user up by session id; both paths drop
 * expired entries and return null for ids that are missing or expired. remove only clears the
 * cache, while invalidate also deletes the entry from the stored user.
 */
package de.qualelin.docsrv.model

import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.replaceOneById
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap
import kweb.WebBrowser
import org.litote.kmongo.div
import org.litote.kmongo.eq
import org.litote.kmongo.lte
import org.litote.kmongo.pullByFilter

object Sessions {
  /**
   * Held only in memory, and popOAuthState removes the entry, so each stored state can be read
   * back once.
   */
  private val oauthStates = ConcurrentHashMap<String,String>()
  fun setOAuthState(sessionId: String, state: String) { oauthStates[sessionId] = state }
  fun popOAuthState(sessionId: String): String? = oauthStates.remove(sessionId)

  private val openSessions = ConcurrentHashMap<String, User>()

  fun start(browser: WebBrowser, sessionId: String, user: User) {
    start(host(browser), sessionId, user, browser.httpRequestInfo.userAgent ?: "")
  }

  fun start(hostname: String, sessionId: String, user: User, userAgent: String) {
    val now = ZonedDateTime.now()
    user.lastLoginAt = now
    // A null list counts as empty; a login now gets a session expiring exactly fourteen days
    // later.
    user.sessions = (user.sessions ?: listOf()) + Session(
        sessionId,
        now.plusDays(14),
        userAgent
    )
    // A null _id throws here, before the session is cached.
    db(hostname).users.replaceOneById(user._id!!, user)
    openSessions[sessionId] = user
  }

  fun get(browser: WebBrowser, sessionId: String): User? {
    val now = ZonedDateTime.now()
    val cached = openSessions[sessionId]
    if (cached != null) {
      // Expired sessions are dropped; only when something was removed are those entries pulled from
      // the stored user, which may have changed since it was cached (a login on another device).
      val activeSessions = (cached.sessions ?: listOf()).filter { it.expires.isAfter(now) }
      if (activeSessions.any { it.sessionId == sessionId }) {
        if (activeSessions.size != (cached.sessions ?: listOf()).size) {
          cached.sessions = activeSessions
          db(host(browser)).users.updateOne(User::_id eq cached._id, pullByFilter(User::sessions, Session::expires lte now))
          openSessions[sessionId] = cached
        }
        return cached
      }
      // The cached user no longer holds this id as active, so the database copy is consulted
      // instead.
      openSessions.remove(sessionId)
    }
    val user = db(host(browser)).users.findOne(User::sessions / Session::sessionId eq sessionId) ?: return null
    val activeSessions = (user.sessions ?: listOf()).filter { it.expires.isAfter(now) }
    // Returns null without caching the user or writing the pruned list back.
    if (activeSessions.none { it.sessionId == sessionId }) return null
    if (activeSessions.size != (user.sessions ?: listOf()).size) {
      user.sessions = activeSessions
      // Unlike the cached path, the whole session list is replaced here.
      db(host(browser)).users.replaceOneById(user._id!!, user)
    }
    openSessions[sessionId] = user
    return user
  }

  fun remove(browser: WebBrowser, sessionId: String) = remove(sessionId)

  fun remove(sessionId: String) {
    openSessions.remove(sessionId)
  }

  fun removeAll(sessionIds: Collection<String>) {
    sessionIds.forEach { remove(it) }
  }

  fun invalidate(hostname: String, sessionId: String) {
    val user = db(hostname).users.findOne(User::sessions / Session::sessionId eq sessionId)
    if (user != null) {
      user.sessions = (user.sessions ?: listOf()).filterNot { it.sessionId == sessionId }
      db(hostname).users.replaceOneById(user._id!!, user)
    }
    // Runs even when no stored user had this session.
    remove(sessionId)
  }
}
