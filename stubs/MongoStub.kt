// Stand-in for a MongoDB server on this machine (no MongoDB server is served by the registries here):
// mongo-java-server with its in-memory backend, speaking the MongoDB wire protocol on 127.0.0.1:27017.
// Its data is gone when it stops.
package stubs

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

fun main() {
    MongoServer(MemoryBackend()).bind("127.0.0.1", 27017)
    println("MongoDB stand-in listening on 127.0.0.1:27017")
    Thread.currentThread().join()
}
