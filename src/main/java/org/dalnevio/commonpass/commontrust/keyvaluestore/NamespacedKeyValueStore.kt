/*
 * Defines a byte store in which every name lives inside a namespace string.
 */
package org.dalnevio.commonpass.commontrust.keyvaluestore

interface NamespacedKeyValueStore {
    fun isSecure(): Boolean

    @OptIn(ExperimentalUnsignedTypes::class)
    suspend fun get(name: String, namespace: String): ByteArray?

    @OptIn(ExperimentalUnsignedTypes::class)
    suspend fun set(name: String, namespace: String, value: ByteArray)

    suspend fun remove(name: String, namespace: String)

    /**
     * ConcreteKeyValueStore.clear calls this overload to drop a whole namespace at once.
     */
    suspend fun remove(namespace: String)

}
