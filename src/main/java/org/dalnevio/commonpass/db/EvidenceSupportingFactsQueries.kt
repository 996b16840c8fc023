/*
 * Generated queries that list, add and delete supporting facts grouped by evidenceId.
 */
package org.dalnevio.commonpass.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface EvidenceSupportingFactsQueries : Transacter {
  fun <T : Any> selectAllForEvidence(evidenceId: String, mapper: (id: Long, evidenceId: String, label: String, value: String, type: String) -> T): Query<T>

  fun selectAllForEvidence(evidenceId: String): Query<EvidenceSupportingFacts>

  /**
   * The id parameter is nullable here, yet rows read back through the default overload always
   * carry a non-null Long id.
   */
  fun insertEvidenceSupportingFacts(
    id: Long?,
    evidenceId: String,
    label: String,
    value: String,
    type: String
  )

  fun deleteEvidenceSupportingFacts(evidenceId: String)
}
