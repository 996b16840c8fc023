/*
 * Immutable row holding one piece of evidence linked to a pass, with every column stored as text.
 */
package org.dalnevio.commonpass.db

import kotlin.text.trimMargin

data class EvidenceDetail(
  val id: String,
  val passId: String,
  val type: String,
  val timestamp: String,
  val value: String,
  val sourceId: String?
) {
  /**
   * Prints one field per line; a null sourceId shows as null.
   */
  override fun toString(): String = """
      |EvidenceDetail [
      |  id: $id
      |  passId: $passId
      |  type: $type
      |  timestamp: $timestamp
      |  value: $value
      |  sourceId: $sourceId
      |]
      """.trimMargin()
}
