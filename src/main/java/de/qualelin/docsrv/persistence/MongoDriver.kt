package de.qualelin.docsrv.persistence

import com.mongodb.ConnectionString
import com.mongodb.MongoClientSettings
import com.mongodb.client.MongoClient
import com.mongodb.client.MongoClients
import org.bson.codecs.configuration.CodecRegistry
import org.litote.kmongo.service.ClassMappingType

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
