package de.qualelin.docsrv.persistence

import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import com.mongodb.client.FindIterable
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import com.mongodb.client.MongoCollection
import com.mongodb.client.MongoDatabase
import com.mongodb.client.model.Filters
import com.mongodb.client.model.Projections
import com.mongodb.client.model.ReplaceOptions
import com.mongodb.client.result.DeleteResult
import com.mongodb.client.result.UpdateResult
import kotlin.reflect.KProperty
import org.bson.BsonDocument
import org.bson.Document
import org.bson.codecs.configuration.CodecRegistry
import org.bson.conversions.Bson
import org.litote.kmongo.service.ClassMappingType
import org.litote.kmongo.util.KMongoUtil

/**
 * Provides a uniformly configured MongoDB driver client.
 */
public object MongoDriver {
    /**
     * Built once on first use and shared by every client from createClient, so all clients encode
     * and decode with the same mappings.
     */
    public val codecRegistry: CodecRegistry by lazy {
        // KMongo's class mapping is added on top of the driver's default codecs.
        ClassMappingType.codecRegistry(MongoClientSettings.getDefaultCodecRegistry())
    }

    /**
     * Creates a MongoDB client for [connectionString].
     */
    public fun createClient(connectionString: String): MongoClient = MongoClients.create(
        MongoClientSettings.builder()
            .applyConnectionString(ConnectionString(connectionString))
            .codecRegistry(codecRegistry)
            .build()
    )
}

/**
 * Returns the collection for the Kotlin type. The collection name comes from KMongo.
 */
public inline fun <reified T : Any> MongoDatabase.getCollection(): MongoCollection<T> =
    getCollection(KMongoUtil.defaultCollectionName(T::class), T::class.java)

/**
 * Reads the effective size of the MongoDB database in bytes.
 */
public fun MongoDatabase.databaseSizeBytes(): Long {
    val stats = runCommand(Document("dbstats", 1))
    // The first key holding a numeric value wins, in this order; a missing key or a non-numeric
    // value falls through to the next. With no dataSize but fsUsedSize = 4096, the result is 4096.
    val size = sequenceOf("dataSize", "fsUsedSize", "storageSize")
        .mapNotNull { key -> (stats[key] as? Number)?.toLong() }
        .firstOrNull()
    // Fails when no key holds a number, or when the chosen value is negative; a negative value is
    // not replaced by a later key.
    check(size != null && size >= 0) { "Database statistics contain no valid size" }
    return size
}

/**
 * Searches for the first matching document.
 */
public fun <T> MongoCollection<T>.findOne(filter: Bson): T? =
    find(filter).first()

/**
 * Returns the first document of the collection.
 */
public fun <T> MongoCollection<T>.findOne(): T? =
    find().first()

/**
 * Searches for the first document for a delayed MongoDB query.
 */
public fun <T> MongoCollection<T>.findOne(filter: () -> Bson): T? =
    findOne(filter())

/**
 * Searches for a document by its MongoDB `_id`.
 */
public fun <T> MongoCollection<T>.findOneById(id: Any): T? =
    findOne(KMongoUtil.idFilterQuery(id))

/**
 * Deletes a document by its MongoDB `_id`.
 */
public fun <T> MongoCollection<T>.deleteOneById(id: Any): DeleteResult =
    deleteOne(KMongoUtil.idFilterQuery(id))

/**
 * Deletes all documents in the collection.
 */
public fun <T> MongoCollection<T>.deleteMany(): DeleteResult =
    deleteMany(BsonDocument())

/**
 * Replaces a document by its MongoDB `_id`.
 */
public fun <T : Any> MongoCollection<T>.replaceOneById(
    id: Any,
    replacement: T,
    options: ReplaceOptions = ReplaceOptions(),
): UpdateResult = withDocumentClass(BsonDocument::class.java)
    .replaceOne(KMongoUtil.idFilterQuery(id), KMongoUtil.filterIdToBson(replacement), options)

/**
 * Inserts the document, or upserts it by its MongoDB `_id` if it has one.
 */
public fun <T : Any> MongoCollection<T>.save(document: T) {
    val id = KMongoUtil.getIdValue(document)
    // Without an id value, the document goes through a plain insert.
    if (id == null) {
        insertOne(document)
    } else {
        // With an id, the write is an upsert, so saving the same document twice replaces it rather
        // than adding a second copy.
        replaceOneById(id, document, ReplaceOptions().upsert(true))
    }
}

/**
 * Searches for the first document with all passed MongoDB filters.
 */
public fun <T> MongoCollection<T>.findOne(vararg filters: Bson?): T? =
    findOne(Filters.and(filters.filterNotNull()))

/**
 * Limits the MongoDB fields returned from typed property references.
 */
public fun <T> FindIterable<T>.projection(vararg properties: KProperty<*>): FindIterable<T> =
    projection(Projections.include(properties.map(ClassMappingType::getPath)))
