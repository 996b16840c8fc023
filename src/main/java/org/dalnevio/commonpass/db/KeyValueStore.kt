/*
 * Immutable row holding one byte-array entry addressed by name and namespace.
 */
package org.dalnevio.commonpass.db

import kotlin.text.trimMargin

data class KeyValueStore(
  val name: String,
  val namespace: String,
  val value: ByteArray
) {
  /**
   * contentToString prints the bytes themselves instead of the array's identity.
   */
  override fun toString(): String = """
      |KeyValueStore [
      |  name: $name
      |  namespace: $namespace
      |  value: ${value.contentToString()}
      |]
      """.trimMargin()
}
