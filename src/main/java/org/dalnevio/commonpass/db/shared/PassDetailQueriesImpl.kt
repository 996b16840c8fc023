/*
 * Defines the SQL-backed reads and writes for the PassDetail table on top of a SqlDriver. The two
 * select methods return live Query objects that turn each cursor row into a caller-supplied value,
 * or into a PassDetail by default. Every Query built here registers with one of two listener
 * lists. insertPass and deletePass run their statement and then notify both lists, so any live
 * select re-runs after every write.
 */
package org.dalnevio.commonpass.db.shared

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import org.dalnevio.commonpass.db.PassDetail
import org.dalnevio.commonpass.db.PassDetailQueries
import org.dalnevio.commonpass.models.ValidUntilChronoUnit

/**
 * The database is used for the column adapter that converts validUntilChronoUnit, and for reaching
 * the listener lists through database.passDetailQueries.
 */
internal class PassDetailQueriesImpl(
  private val database: CommonPassDbImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), PassDetailQueries {
  /**
   * Holds the live queries built by selectAllWithTypeOrder; each is re-run after every insert or
   * delete.
   */
  internal val selectAllWithTypeOrder: MutableList<Query<*>> = copyOnWriteList()

  /**
   * One list is shared by every SelectAllOfTypeQuery, whatever its passType, so a write to any
   * pass type re-runs every type filter.
   */
  internal val selectAllOfType: MutableList<Query<*>> = copyOnWriteList()

  // Flight passes first, then vaccine passes, then the rest; newest first within each group
  public override fun <T : Any> selectAllWithTypeOrder(mapper: (
    id: String,
    policyShortCode: String?,
    passDescription: String?,
    userToken: String?,
    issuedOn: String?,
    issuedOnTimestamp: Long?,
    validUntil: String?,
    validUntilTimestamp: Long,
    validUntilChronoUnit: ValidUntilChronoUnit,
    policyId: String?,
    qrPayload: String?,
    passType: String,
    isSample: Boolean
  ) -> T): Query<T> = Query(-1210561290, selectAllWithTypeOrder, driver, "PassDetail.sq",
      "selectAllWithTypeOrder",
      "SELECT id, policyShortCode, passDescription, userToken, issuedOn, issuedOnTimestamp, validUntil, validUntilTimestamp, validUntilChronoUnit, policyId, qrPayload, passType, isSample FROM PassDetail ORDER BY CASE WHEN passType = 'FLIGHT' THEN 1 WHEN passType = 'VACCINE' THEN 2 ELSE 3 END ASC, issuedOnTimestamp DESC") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      database.passDetailAdapter.validUntilChronoUnitAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!! == 1L
    )
  }

  /**
   * Maps each row straight into a PassDetail through the generic overload, keeping the column
   * order 0 to 12.
   */
  public override fun selectAllWithTypeOrder(): Query<PassDetail> = selectAllWithTypeOrder { id,
      policyShortCode, passDescription, userToken, issuedOn, issuedOnTimestamp, validUntil,
      validUntilTimestamp, validUntilChronoUnit, policyId, qrPayload, passType, isSample ->
    PassDetail(
      id,
      policyShortCode,
      passDescription,
      userToken,
      issuedOn,
      issuedOnTimestamp,
      validUntil,
      validUntilTimestamp,
      validUntilChronoUnit,
      policyId,
      qrPayload,
      passType,
      isSample
    )
  }

  public override
      /**
       * Columns 0, 7, 8, 11 and 12 are asserted non-null, so a NULL in id, validUntilTimestamp,
       * validUntilChronoUnit, passType or isSample throws when the row is read. isSample is true
       * only for a stored 1, so both 0 and 2 read as false.
       */
      fun <T : Any> selectAllOfType(passType: String, mapper: (
    id: String,
    policyShortCode: String?,
    passDescription: String?,
    userToken: String?,
    issuedOn: String?,
    issuedOnTimestamp: Long?,
    validUntil: String?,
    validUntilTimestamp: Long,
    validUntilChronoUnit: ValidUntilChronoUnit,
    policyId: String?,
    qrPayload: String?,
    passType: String,
    isSample: Boolean
  ) -> T): Query<T> = SelectAllOfTypeQuery(passType) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getLong(7)!!,
      database.passDetailAdapter.validUntilChronoUnitAdapter.decode(cursor.getString(8)!!),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getLong(12)!! == 1L
    )
  }

  /**
   * The lambda parameter is named passType_ so it does not shadow the filter argument. Because of
   * the WHERE clause, its value always equals that argument.
   */
  public override fun selectAllOfType(passType: String): Query<PassDetail> =
      selectAllOfType(passType) { id, policyShortCode, passDescription, userToken, issuedOn,
      issuedOnTimestamp, validUntil, validUntilTimestamp, validUntilChronoUnit, policyId, qrPayload,
      passType_, isSample ->
    PassDetail(
      id,
      policyShortCode,
      passDescription,
      userToken,
      issuedOn,
      issuedOnTimestamp,
      validUntil,
      validUntilTimestamp,
      validUntilChronoUnit,
      policyId,
      qrPayload,
      passType_,
      isSample
    )
  }

  /**
   * INSERT OR REPLACE means a row that clashes with an existing one on a uniqueness constraint
   * replaces it instead of failing.
   */
  public override fun insertPass(
    id: String,
    policyShortCode: String?,
    passDescription: String?,
    userToken: String?,
    issuedOn: String?,
    issuedOnTimestamp: Long?,
    validUntil: String?,
    validUntilTimestamp: Long,
    validUntilChronoUnit: ValidUntilChronoUnit,
    policyId: String?,
    qrPayload: String?,
    passType: String,
    isSample: Boolean
  ) {
    // The same identifier is passed to notifyQueries below. The 13 is the number of bound
    // parameters and must match the placeholders.
    driver.execute(-2076700713, """
        |INSERT OR REPLACE INTO PassDetail(id, policyShortCode, passDescription, userToken, issuedOn, issuedOnTimestamp, validUntil, validUntilTimestamp, validUntilChronoUnit, policyId, qrPayload, passType, isSample)
        |VALUES (?,?,?,?,?,?,?,?,?,?,?,?, ?)
        """.trimMargin(), 13) {
          bindString(1, id)
          bindString(2, policyShortCode)
          bindString(3, passDescription)
          bindString(4, userToken)
          bindString(5, issuedOn)
          bindLong(6, issuedOnTimestamp)
          bindString(7, validUntil)
          bindLong(8, validUntilTimestamp)
          // The enum is stored as the string from the adapter's encode, and selects read it back
          // with the same adapter's decode.
          bindString(9,
              database.passDetailAdapter.validUntilChronoUnitAdapter.encode(validUntilChronoUnit))
          bindString(10, policyId)
          bindString(11, qrPayload)
          bindString(12, passType)
          // The boolean is stored as 1 or 0, which matches the == 1L test used on read.
          bindLong(13, if (isSample) 1L else 0L)
        }
    // Re-run every live query that reads PassDetail
    notifyQueries(-2076700713, {
      // Both lists are read at notify time through database.passDetailQueries, so queries
      // registered after the write was issued are included too.
      database.passDetailQueries.selectAllWithTypeOrder +
          database.passDetailQueries.selectAllOfType
    })
  }

  public override fun deletePass(id: String) {
    // Deleting an id that does not exist changes no rows, but the listeners below are still
    // notified.
    driver.execute(-1278277175, """DELETE FROM PassDetail WHERE id = ?""", 1) {
          bindString(1, id)
        }
    // Uses the delete statement's identifier, mirroring the pairing in insertPass.
    notifyQueries(-1278277175, {
      database.passDetailQueries.selectAllWithTypeOrder +
          database.passDetailQueries.selectAllOfType
    })
  }

  /**
   * It is an inner class so execute can use the outer driver. Passing selectAllOfType to Query
   * registers each instance in that shared listener list.
   */
  private inner class SelectAllOfTypeQuery<out T : Any>(
    @JvmField
    public val passType: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectAllOfType, mapper) {
    /**
     * The filter is bound again on every execute, so a re-run after a write keeps the same
     * passType.
     */
    public override fun execute(): SqlCursor = driver.executeQuery(-707043383,
        "SELECT id, policyShortCode, passDescription, userToken, issuedOn, issuedOnTimestamp, validUntil, validUntilTimestamp, validUntilChronoUnit, policyId, qrPayload, passType, isSample FROM PassDetail WHERE passType = ? ORDER BY issuedOnTimestamp DESC",
        1) {
      bindString(1, passType)
    }

    /**
     * The label is the same for every instance and does not include the bound passType.
     */
    public override fun toString(): String = "PassDetail.sq:selectAllOfType"
  }
}
