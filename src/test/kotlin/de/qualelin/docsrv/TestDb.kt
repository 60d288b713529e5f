package de.qualelin.docsrv

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

/** Starts the in-memory MongoDB once per test run, on the port that pom.xml's DOCSRV_MONGO_URL names for the tests. */
object TestDb {
    private val server by lazy { MongoServer(MemoryBackend()).apply { bind("127.0.0.1", 27117) } }

    fun start() { server }
}
