/*
 * Immutable row holding a labelled fact that belongs to one evidence entry through evidenceId.
 */
package org.dalnevio.commonpass.db

import kotlin.text.trimMargin

data class EvidenceSupportingFacts(
  val id: Long,
  val evidenceId: String,
  val label: String,
  val value: String,
  val type: String
) {
  /**
   * Prints one field per line, for logging.
   */
  override fun toString(): String = """
      |EvidenceSupportingFacts [
      |  id: $id
      |  evidenceId: $evidenceId
      |  label: $label
      |  value: $value
      |  type: $type
      |]
      """.trimMargin()
}
