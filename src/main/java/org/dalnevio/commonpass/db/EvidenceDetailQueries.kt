/*
 * Generated queries that read, add and delete evidence rows keyed by pass.
 */
package org.dalnevio.commonpass.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter

interface EvidenceDetailQueries : Transacter {
  /**
   * Hands each row's columns to mapper in column order, so callers can build their own type
   * instead of EvidenceDetail.
   */
  fun <T : Any> selectEvidenceForPass(passId: String, mapper: (id: String, passId: String, type: String, timestamp: String, value: String, sourceId: String?) -> T): Query<T>

  fun selectEvidenceForPass(passId: String): Query<EvidenceDetail>

  fun insertEvidence(
    id: String,
    passId: String,
    type: String,
    timestamp: String,
    value: String,
    sourceId: String?
  )

  fun deleteEvidenceByPass(passId: String)
}
