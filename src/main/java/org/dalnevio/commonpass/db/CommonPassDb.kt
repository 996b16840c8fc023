/*
 * Entry point to the SQLDelight database: it exposes one query object per table, and its companion
 * supplies the schema and a factory that builds an instance from a driver and the PassDetail
 * column adapter.
 */
package org.dalnevio.commonpass.db

import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import org.dalnevio.commonpass.db.shared.newInstance
import org.dalnevio.commonpass.db.shared.schema

interface CommonPassDb : Transacter {
  val evidenceDetailQueries: EvidenceDetailQueries

  val evidenceSupportingFactsQueries: EvidenceSupportingFactsQueries

  val keyValueStoreQueries: KeyValueStoreQueries

  val passDetailQueries: PassDetailQueries

  companion object {
    val Schema: SqlDriver.Schema
      get() = CommonPassDb::class.schema

    operator fun invoke(driver: SqlDriver, PassDetailAdapter: PassDetail.Adapter): CommonPassDb =
        CommonPassDb::class.newInstance(driver, PassDetailAdapter)
  }
}
