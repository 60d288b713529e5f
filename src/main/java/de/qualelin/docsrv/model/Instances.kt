package de.qualelin.docsrv.model

import com.fasterxml.jackson.module.kotlin.readValue
import com.mongodb.client.MongoClient
import de.qualelin.docsrv.adminEmail
import de.qualelin.docsrv.adminPassword
import de.qualelin.docsrv.mongoUrl
import de.qualelin.docsrv.persistence.MongoDriver
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.lib.generateRandomString
import de.qualelin.lib.jackson
import de.qualelin.lib.model.PrivatePublicKeyPair
import io.ktor.server.request.host
import java.time.ZonedDateTime
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kweb.ElementCreator
import kweb.WebBrowser
import org.litote.kmongo.eq
import org.mindrot.jbcrypt.BCrypt

private val sharedClient: MongoClient by lazy { MongoDriver.createClient(mongoUrl()) }

fun getSharedMongoClient(): MongoClient = sharedClient

private val instances = ConcurrentHashMap<String, DbContext>()

/** The database of the instance that answers on hostname; a new instance is set up on its first use. */
fun db(hostname: String): DbContext = instances.computeIfAbsent(hostname.lowercase()) { host ->
    DbContext("docsrv_" + host.replace(Regex("[^A-Za-z0-9]"), "_")).also { it.bootstrap(host) }
}

fun db(creator: ElementCreator<*>): DbContext = db(host(creator.browser))

@JvmName("dbOf")
fun ElementCreator<*>.db(): DbContext = db(this)

/** What the page's request said; read while it is live, since Jetty reuses the request once it is answered. */
private class RequestFacts(val host: String, val sessionId: String?, val language: String?)

private val requestFacts = Collections.synchronizedMap(WeakHashMap<WebBrowser, RequestFacts>())

private fun WebBrowser.facts(): RequestFacts = requestFacts.getOrPut(this) {
    httpRequestInfo.request.run { RequestFacts(host(), cookies["SESSION"], headers["Accept-Language"]) }
}

fun host(browser: WebBrowser): String = browser.facts().host

/** The SESSION cookie of the page's request. */
fun sessionId(browser: WebBrowser): String? = browser.facts().sessionId

/** A new instance gets its settings, the workflows of workflows.json, the admin user and one signing key. */
private fun DbContext.bootstrap(host: String) {
    if (config.findOne(DocsrvConfig::_id eq "1") == null) {
        val flows: List<Workflow> = jackson.readValue(DbContext::class.java.getResource("/workflows.json")!!)
        workflows.insertMany(flows)
        config.insertOne(DocsrvConfig("1", host, workflow = WorkflowConfig(flows.first()._id)))
    }
    if (users.countDocuments() == 0L) {
        users.insertOne(User(UUID.randomUUID().toString(), "Admin", "", adminEmail(), hashPassword(adminPassword()),
            created = ZonedDateTime.now(), isAdmin = true))
    }
    if (keys.countDocuments() == 0L) keys.insertOne(PrivatePublicKeyPair.generate(host))
}

fun hashPassword(password: String): String = BCrypt.hashpw(password, BCrypt.gensalt())

fun checkPassword(password: String, hash: String?): Boolean = hash != null && runCatching { BCrypt.checkpw(password, hash) }.getOrDefault(false)

class PendingLogin(val hostname: String, val userId: String?, val userAgent: String, val expires: Long)

/** Logins between the password check and the cookie: one use each, valid for a minute. */
object PendingLogins {
    private val pending = ConcurrentHashMap<String, PendingLogin>()

    fun create(hostname: String, userId: String?, userAgent: String): String = generateRandomString(32).also {
        pending[it] = PendingLogin(hostname, userId, userAgent, System.currentTimeMillis() + 60_000)
    }

    fun consume(code: String): PendingLogin? = pending.remove(code)?.takeIf { it.expires > System.currentTimeMillis() }
}

fun getAuthenticatedUser(browser: WebBrowser): User? =
    sessionId(browser)?.let { Sessions.get(browser, it) }

@JvmName("authenticatedUserOf")
fun WebBrowser.getAuthenticatedUser(): User? = getAuthenticatedUser(this)

/** The first language of the request's Accept-Language, else "de". */
fun getSessionLanguage(browser: WebBrowser): String =
    browser.facts().language?.substringBefore(',')?.substringBefore(';')
        ?.substringBefore('-')?.trim()?.ifBlank { null } ?: "de"

@JvmName("sessionLanguageOf")
fun WebBrowser.getSessionLanguage(): String = getSessionLanguage(this)

/** Draws block for a signed-in user; a visitor without a session is sent to /login. */
fun ElementCreator<*>.authRequired(block: ElementCreator<*>.() -> Unit) {
    if (getAuthenticatedUser(browser) == null) browser.url.value = "/login" else block()
}
