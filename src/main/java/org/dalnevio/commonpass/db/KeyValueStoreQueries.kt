/*
 * Generated queries used by KeyValueStoreAccessor to read, write and delete entries by name and
 * namespace.
 */
package org.dalnevio.commonpass.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface KeyValueStoreQueries : Transacter {
  fun <T : Any> selectKeyValue(
    name: String,
    namespace: String,
    mapper: (
      name: String,
      namespace: String,
      value: ByteArray
    ) -> T
  ): Query<T>

  fun selectKeyValue(name: String, namespace: String): Query<KeyValueStore>

  fun insertKeyValue(name: String, namespace: String, value: ByteArray)

  fun deleteKeyValue(name: String, namespace: String)

  /**
   * Its value parameter receives a namespace, since KeyValueStoreAccessor passes one here.
   */
  fun deleteNamespace(value: String)
}
