/*
 * Opens one named database on a shared Mongo client and exposes a typed collection for each stored
 * model. It also provides the config record, write-once origin recording and the database size.
 * Every collection property is initialized at construction, so the lazy database is resolved then.
 */
package de.qualelin.docsrv.model

import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.UpdateOptions

import de.qualelin.docsrv.persistence.databaseSizeBytes
import de.qualelin.docsrv.persistence.findOne
import de.qualelin.docsrv.persistence.save
import de.qualelin.lib.jackson
import de.qualelin.lib.model.PrivatePublicKeyPair

import org.litote.kmongo.eq
import org.litote.kmongo.getCollection

class DbContext(dbName: String) {
    private val client = getSharedMongoClient()

    private val database: MongoDatabase by lazy { client.getDatabase(dbName) }

    val users =database.getCollection<User>()
    val documents =database.getCollection<Document>()
    val documentOrigins =database.getCollection<DocumentOrigin>()
    val files=database.getCollection<FileData>()
    val keys=database.getCollection<PrivatePublicKeyPair>()
    val config=database.getCollection<DocsrvConfig>()
    val workflows=database.getCollection<Workflow>()
    val tags=database.getCollection<Tag>()
    val signRequests=database.getCollection<DocumentSignRequest>()
    val notificationRules=database.getCollection<NotificationRule>()
    val pdfTemplates=database.getCollection<PdfTemplate>()

    // Config document with id "1"; created with defaults if missing
    val currentConfig: DocsrvConfig by lazy {
        // Evaluated once per DbContext, so config changes saved later are not seen through this
        // property.
        config.findOne(DocsrvConfig::_id eq "1") ?: DocsrvConfig("1").also(config::save)
    }

    fun recordDocumentOrigin(origin: DocumentOrigin) {
        // Jackson serializes the origin to JSON, which is parsed into a BSON document holding all
        // its fields.
        val fields = org.bson.Document.parse(jackson.writeValueAsString(origin))
        // The upsert with $setOnInsert only writes when no origin with this _id exists, so
        // repeated calls keep the first recorded origin.
        documentOrigins.updateOne(
            DocumentOrigin::_id eq origin._id,
            org.bson.Document("${'$'}setOnInsert", fields),
            UpdateOptions().upsert(true)
        )
    }

    fun databaseSizeBytes(): Long = database.databaseSizeBytes()
}
