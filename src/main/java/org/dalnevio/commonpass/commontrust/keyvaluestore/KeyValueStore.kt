/*
 * Defines a store that keeps byte arrays under string names, plus a companion helper that decodes
 * bytes to text as UTF-8 unless another charset is passed.
 */
package org.dalnevio.commonpass.commontrust.keyvaluestore

import java.nio.charset.Charset

interface KeyValueStore {
    companion object {
        val defaultCharset = Charsets.UTF_8

        fun bytesToString(byteArray: ByteArray, charset: Charset = defaultCharset) =
            String(byteArray, charset = charset)
    }

    fun isSecure(): Boolean

    @OptIn(ExperimentalUnsignedTypes::class)
    suspend fun get(name: String): ByteArray?

    @OptIn(ExperimentalUnsignedTypes::class)
    suspend fun set(name: String, value: ByteArray)

    suspend fun remove(name: String)

    suspend fun clear()
}
