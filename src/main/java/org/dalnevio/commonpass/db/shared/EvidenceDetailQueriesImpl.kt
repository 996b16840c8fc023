/*
 * Reads and writes EvidenceDetail rows by passId through a SqlDriver, with one select, an upsert
 * and a delete. selectEvidenceForPass returns a SelectEvidenceForPassQuery that runs the SQL and
 * passes each cursor row to a mapper. Both writes then call notifyQueries on the shared
 * selectEvidenceForPass list so that watched queries re-run.
 */
package org.dalnevio.commonpass.db.shared

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import org.dalnevio.commonpass.db.EvidenceDetail
import org.dalnevio.commonpass.db.EvidenceDetailQueries

internal class EvidenceDetailQueriesImpl(
  private val database: CommonPassDbImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), EvidenceDetailQueries {
  /**
   * Registry of the selectEvidenceForPass queries that listeners are watching; each Query is built
   * with it, and both writes look it up when notifying.
   */
  internal val selectEvidenceForPass: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Columns are read by position, so SELECT * must yield id, passId, type, timestamp, value and
   * sourceId in that order. A NULL in any of the first five throws NullPointerException, while
   * sourceId may be null.
   */
  public override fun <T : Any> selectEvidenceForPass(passId: String,
      mapper: (
    id: String,
    passId: String,
    type: String,
    timestamp: String,
    value: String,
    sourceId: String?
  ) -> T): Query<T> = SelectEvidenceForPassQuery(passId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)
    )
  }

  public override fun selectEvidenceForPass(passId: String): Query<EvidenceDetail> =
      selectEvidenceForPass(passId) { id, passId_, type, timestamp, value, sourceId ->
    EvidenceDetail(
      id,
      passId_,
      type,
      timestamp,
      value,
      sourceId
    )
  }

  public override fun insertEvidence(
    id: String,
    passId: String,
    type: String,
    timestamp: String,
    value: String,
    sourceId: String?
  ) {
    // On a key conflict SQLite deletes the existing row and inserts this one, so a repeat insert
    // acts as an update.
    driver.execute(498546915, """
        |INSERT OR REPLACE INTO EvidenceDetail(id, passId, type, timestamp, value, sourceId)
        |VALUES (?,?,?,?,?,?)
        """.trimMargin(), 6) {
          bindString(1, id)
          bindString(2, passId)
          bindString(3, type)
          bindString(4, timestamp)
          bindString(5, value)
          bindString(6, sourceId)
        }
    // Re-runs every watched selectEvidenceForPass query, whatever passId it filters on, and it
    // does so even when the insert changed nothing visible to that query.
    notifyQueries(498546915) { database.evidenceDetailQueries.selectEvidenceForPass }
  }

  public override fun deleteEvidenceByPass(passId: String) {
    // Removes all rows for the passId; notification below still happens when zero rows match.
    driver.execute(-752401603, """DELETE FROM EvidenceDetail WHERE passId = ?""", 1) {
          bindString(1, passId)
        }
    notifyQueries(-752401603) { database.evidenceDetailQueries.selectEvidenceForPass }
  }

  private inner class SelectEvidenceForPassQuery<out T : Any>(
    public val passId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectEvidenceForPass, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(-279223948,
        """SELECT * FROM EvidenceDetail WHERE passId = ?""", 1) {
      bindString(1, passId)
    }

    public override fun toString(): String = "EvidenceDetail.sq:selectEvidenceForPass"
  }
}
