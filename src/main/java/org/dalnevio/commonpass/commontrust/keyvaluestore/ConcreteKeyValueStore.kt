/*
 * Binds one fixed namespace to a shared namespaced store, so each KeyValueStore call is forwarded
 * with that namespace added.
 */
package org.dalnevio.commonpass.commontrust.keyvaluestore

internal class ConcreteKeyValueStore(
    val namespace: String,
    val namespacedKeyValueStore: NamespacedKeyValueStore
) : KeyValueStore {
    override fun isSecure(): Boolean = namespacedKeyValueStore.isSecure()

    override suspend fun get(name: String): ByteArray? = namespacedKeyValueStore.get(name, namespace)

    override suspend fun set(name: String, value: ByteArray) = namespacedKeyValueStore.set(name, namespace, value)

    override suspend fun remove(name: String) = namespacedKeyValueStore.remove(name, namespace)

    /**
     * Clears by removing the whole namespace through the one-argument overload, not key by key.
     */
    override suspend fun clear() = namespacedKeyValueStore.remove(namespace)
}
