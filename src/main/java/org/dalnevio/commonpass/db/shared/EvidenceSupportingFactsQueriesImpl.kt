/*
 * Stores and fetches EvidenceSupportingFacts rows by evidenceId through a SqlDriver.
 * selectAllForEvidence wraps a SelectAllForEvidenceQuery that runs the select and maps each cursor
 * row. The upsert and the delete both notify the selectAllForEvidence registry afterwards so that
 * watched queries reload.
 */
package org.dalnevio.commonpass.db.shared

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import org.dalnevio.commonpass.db.EvidenceSupportingFacts
import org.dalnevio.commonpass.db.EvidenceSupportingFactsQueries

internal class EvidenceSupportingFactsQueriesImpl(
  private val database: CommonPassDbImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), EvidenceSupportingFactsQueries {
  /**
   * Holds the selectAllForEvidence queries with active listeners; both writes notify every entry,
   * not only those for the evidenceId they touched.
   */
  internal val selectAllForEvidence: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Reads columns by position, expecting id, evidenceId, label, value and type in that order.
   * Every column is asserted non-null, so a row with any NULL makes the mapper throw
   * NullPointerException.
   */
  public override fun <T : Any> selectAllForEvidence(evidenceId: String,
      mapper: (
    id: Long,
    evidenceId: String,
    label: String,
    value: String,
    type: String
  ) -> T): Query<T> = SelectAllForEvidenceQuery(evidenceId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!
    )
  }

  public override fun selectAllForEvidence(evidenceId: String): Query<EvidenceSupportingFacts> =
      selectAllForEvidence(evidenceId) { id, evidenceId_, label, value, type ->
    EvidenceSupportingFacts(
      id,
      evidenceId_,
      label,
      value,
      type
    )
  }

  public override fun insertEvidenceSupportingFacts(
    id: Long?,
    evidenceId: String,
    label: String,
    value: String,
    type: String
  ) {
    // INSERT OR REPLACE makes a row with a conflicting key get deleted and replaced rather than
    // rejected.
    driver.execute(1010062518, """
        |INSERT OR REPLACE INTO EvidenceSupportingFacts(id, evidenceId, label, value, type)
        |VALUES (?,?,?,?,?)
        """.trimMargin(), 5) {
          // A null id is bound as SQL NULL.
          bindLong(1, id)
          bindString(2, evidenceId)
          bindString(3, label)
          bindString(4, value)
          bindString(5, type)
        }
    notifyQueries(1010062518) { database.evidenceSupportingFactsQueries.selectAllForEvidence }
  }

  public override fun deleteEvidenceSupportingFacts(evidenceId: String) {
    // Removes every fact for the evidenceId, and the notify below runs even when zero rows were
    // deleted.
    driver.execute(-1453497980, """DELETE FROM EvidenceSupportingFacts WHERE evidenceId = ?""", 1) {
          bindString(1, evidenceId)
        }
    notifyQueries(-1453497980) { database.evidenceSupportingFactsQueries.selectAllForEvidence }
  }

  private inner class SelectAllForEvidenceQuery<out T : Any>(
    public val evidenceId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectAllForEvidence, mapper) {
    public override fun execute(): SqlCursor = driver.executeQuery(910550089,
        """SELECT * FROM EvidenceSupportingFacts WHERE evidenceId = ?""", 1) {
      bindString(1, evidenceId)
    }

    public override fun toString(): String = "EvidenceSupportingFacts.sq:selectAllForEvidence"
  }
}
