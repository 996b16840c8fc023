/*
 * Stores byte-array values in the KeyValueStore table, keyed by a name and namespace pair, through
 * a SqlDriver. Reads return SelectKeyValueQuery objects that register in the shared selectKeyValue
 * list. Each write runs its statement and then notifies that list, so registered queries re-run.
 * Mappers receive cursor columns 0 to 2 as name, namespace and value.
 */
package org.dalnevio.commonpass.db.shared

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import org.dalnevio.commonpass.db.KeyValueStore
import org.dalnevio.commonpass.db.KeyValueStoreQueries

internal class KeyValueStoreQueriesImpl(
  private val database: CommonPassDbImpl,
  private val driver: SqlDriver,
) : TransacterImpl(driver), KeyValueStoreQueries {
  /**
   * Listener registry shared by every SelectKeyValueQuery and passed to notifyQueries by every
   * write.
   */
  internal val selectKeyValue: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Each column is non-null asserted, so a NULL in any column throws a NullPointerException while
   * mapping.
   */
  override fun <T : Any> selectKeyValue(
    name: String,
    namespace: String,
    mapper: (name: String, namespace: String, value: ByteArray) -> T
  ): Query<T> = SelectKeyValueQuery(name, namespace) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!
    )
  }

  override fun selectKeyValue(name: String, namespace: String): Query<KeyValueStore> = selectKeyValue(name, namespace) { name_, namespace_, value ->
    KeyValueStore(
      name_,
      namespace_,
      value
    )
  }

  override fun insertKeyValue(
    name: String,
    namespace: String,
    `value`: ByteArray
  ) {
    // Under SQLite, OR REPLACE swaps out any row that conflicts with a uniqueness constraint
    // instead of failing the insert.
    driver.execute(-727073877, """INSERT OR REPLACE INTO KeyValueStore(name, namespace, value) VALUES (?,?,?)""", 3) {
          bindString(1, name)
          bindString(2, namespace)
          bindBytes(3, value)
        }
    notifyQueries(-727073877) { database.keyValueStoreQueries.selectKeyValue }
  }

  override fun deleteKeyValue(name: String, namespace: String) {
    driver.execute(191786141, """DELETE FROM KeyValueStore WHERE name = ? AND namespace = ?""", 2) {
          bindString(1, name)
          bindString(2, namespace)
        }
    notifyQueries(191786141) { database.keyValueStoreQueries.selectKeyValue }
  }

  override fun deleteNamespace(value: String) {
    // Prefix match: "app" deletes namespaces "app", "app1" and "apple"; any % or _ in value also
    // acts as a wildcard.
    driver.execute(527751280, """DELETE FROM KeyValueStore WHERE namespace LIKE ? || '%'""", 1) {
          bindString(1, value)
        }
    notifyQueries(527751280) { database.keyValueStoreQueries.selectKeyValue }
  }

  private inner class SelectKeyValueQuery<out T : Any>(
    public val name: String,
    public val namespace: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectKeyValue, mapper) {
    /**
     * LIMIT 1 caps the result at zero or one row.
     */
    override fun execute(): SqlCursor = driver.executeQuery(-1097909522, """SELECT * FROM KeyValueStore WHERE name = ? AND namespace = ? LIMIT 1""", 2) {
          bindString(1, name)
          bindString(2, namespace)
        }

    override fun toString(): String = "KeyValueStore.sq:selectKeyValue"
  }
}
