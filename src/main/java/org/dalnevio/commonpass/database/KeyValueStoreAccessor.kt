/*
 * Backs a NamespacedKeyValueStore with the key-value table of CommonPassDb: each entry is a byte
 * array addressed by a name plus a namespace, and every method forwards to a single generated
 * query.
 */
package org.dalnevio.commonpass.database

import org.dalnevio.commonpass.CommonConfig
import org.dalnevio.commonpass.commontrust.keyvaluestore.NamespacedKeyValueStore
import org.dalnevio.commonpass.db.CommonPassDb

class KeyValueStoreAccessor(databaseReference: CommonPassDb): NamespacedKeyValueStore {

    private val keyValueStoreQueries = databaseReference.keyValueStoreQueries

    override fun isSecure(): Boolean {
        // Reports the build-time flag, not anything read from the open database.
        return CommonConfig.ENCRYPTED_DB
    }

    override suspend fun get(name: String, namespace: String): ByteArray? {
        val result = keyValueStoreQueries.selectKeyValue(name, namespace).executeAsList()
        // Yields null when no row matches; if several rows match, the first one is returned.
        return result.firstOrNull()?.value
    }

    override suspend fun set(name: String, namespace: String, value: ByteArray) {
        keyValueStoreQueries.insertKeyValue(name, namespace, value)
    }

    override suspend fun remove(name: String, namespace: String) {
        keyValueStoreQueries.deleteKeyValue(name, namespace)
    }

    override suspend fun remove(namespace: String) {
        keyValueStoreQueries.deleteNamespace(namespace)
    }
}
