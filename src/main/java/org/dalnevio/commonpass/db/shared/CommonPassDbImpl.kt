/*
 * Builds the concrete SQLDelight database. Extension members on CommonPassDb's class create an
 * instance and expose its schema, and the implementation wires one query object per table to the
 * shared driver and transacter. Schema.create lays down all four tables at their current shape for
 * a fresh database. Schema.migrate brings an older file forward step by step: each block runs when
 * the stored version is at or below its step and the target version is above it.
 */
package org.dalnevio.commonpass.db.shared

import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import org.dalnevio.commonpass.db.CommonPassDb
import org.dalnevio.commonpass.db.PassDetail
import kotlin.reflect.KClass

/**
 * The adapter is stored on the instance as passDetailAdapter, where the PassDetail queries can
 * reach it, because they receive this instance.
 */
public fun KClass<CommonPassDb>.newInstance(driver: SqlDriver, PassDetailAdapter: PassDetail.Adapter):
    CommonPassDb = CommonPassDbImpl(driver, PassDetailAdapter)

public val KClass<CommonPassDb>.schema: SqlDriver.Schema
  get() = CommonPassDbImpl.Schema

/**
 * Database entry point. passDetailAdapter supplies the validUntilChronoUnit conversion that the
 * PassDetail queries need.
 */
internal class CommonPassDbImpl(
    driver: SqlDriver,
    internal val passDetailAdapter: PassDetail.Adapter
) : TransacterImpl(driver), CommonPassDb {
  public override val evidenceDetailQueries: EvidenceDetailQueriesImpl =
      EvidenceDetailQueriesImpl(this, driver)

  public override val evidenceSupportingFactsQueries: EvidenceSupportingFactsQueriesImpl =
      EvidenceSupportingFactsQueriesImpl(this, driver)

  public override val keyValueStoreQueries: KeyValueStoreQueriesImpl =
      KeyValueStoreQueriesImpl(this, driver)

  /**
   * Each query object gets this instance as its transacter along with the same driver, so all of
   * them share one connection and one transaction state.
   */
  public override val passDetailQueries: PassDetailQueriesImpl =
      PassDetailQueriesImpl(this, driver)

  public object Schema : SqlDriver.Schema {
    // At version 8, a database made by create counts as past every migrate step, while a database
    // at version 1 runs all seven blocks.
    public override val version: Int
      get() = 8

    public override fun create(driver: SqlDriver) {
      driver.execute(null, """
          |CREATE TABLE EvidenceSupportingFacts (
          |    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |    evidenceId TEXT NOT NULL,
          |    label TEXT NOT NULL,
          |    value TEXT NOT NULL,
          |    type TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE KeyValueStore (
          |    name TEXT NOT NULL,
          |    namespace TEXT NOT NULL,
          |    value BLOB NOT NULL,
          |    PRIMARY KEY(name, namespace)
          |)
          """.trimMargin(), 0)
      // isSample is an INTEGER holding 0 or 1 and maps to the Boolean field of PassDetail. The
      // defaults apply only to inserts that leave a column out.
      driver.execute(null, """
          |CREATE TABLE PassDetail (
          |    id TEXT PRIMARY KEY,
          |    policyShortCode TEXT,
          |    passDescription TEXT,
          |    userToken TEXT,
          |    issuedOn TEXT,
          |    issuedOnTimestamp INTEGER,
          |    validUntil TEXT,
          |    validUntilTimestamp INTEGER NOT NULL,
          |    validUntilChronoUnit TEXT NOT NULL DEFAULT 'HOURS',
          |    policyId TEXT,
          |    qrPayload TEXT,
          |    passType TEXT NOT NULL DEFAULT 'TEST',
          |    isSample INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // passId references PassDetail(id), which ties each evidence row to its pass.
      driver.execute(null, """
          |CREATE TABLE EvidenceDetail (
          |    id TEXT PRIMARY KEY,
          |    passId TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    timestamp TEXT NOT NULL,
          |    value TEXT NOT NULL,
          |    sourceId TEXT,
          |    FOREIGN KEY (passId) REFERENCES PassDetail(id)
          |)
          """.trimMargin(), 0)
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ) {
      // For example, an upgrade from 3 to 8 skips the first two blocks and runs those for 3, 4, 5,
      // 6 and 7 in order, so each ALTER sees the columns that earlier steps added.
      if (oldVersion <= 1 && newVersion > 1) {

        driver.execute(null, """ALTER TABLE PassDetail ADD COLUMN passDescription TEXT""", 0)

        driver.execute(null, """
            |ALTER TABLE PassDetail ADD COLUMN validUntilChronoUnit TEXT NOT NULL DEFAULT 'HOURS'
            """.
            trimMargin(), 0)

      }
      if (oldVersion <= 2 && newVersion > 2) {

        driver.execute(null, """ALTER TABLE PassDetail ADD COLUMN policyId TEXT""", 0)

        driver.execute(null, """ALTER TABLE EvidenceDetail ADD COLUMN sourceId TEXT""", 0)

        // Existing evidence rows have no source, so each row's own id is copied into the new
        // column.
        driver.execute(null, """UPDATE EvidenceDetail SET sourceId = id""", 0)

      }
      if (oldVersion <= 3 && newVersion > 3) {

        driver.execute(null, """ALTER TABLE PassDetail ADD COLUMN qrPayload TEXT""", 0)

      }
      if (oldVersion <= 4 && newVersion > 4) {

        // Rows already stored receive FLIGHT through the default, and the next statement
        // reclassifies some of them.
        driver.execute(null, """ALTER TABLE PassDetail ADD COLUMN passType TEXT NOT NULL DEFAULT "FLIGHT"""",
            0)

        // Only rows whose policyId equals this one fixed value become TEST; all others keep
        // FLIGHT.
        driver.execute(null, """UPDATE PassDetail SET passType = "TEST" WHERE policyId = "515fd525-e40f-40a5-ae31-1b4541ef473b"""",
            0)

      }
      if (oldVersion <= 5 && newVersion > 5) {

        driver.execute(null, """
            |CREATE TABLE KeyValueStore (
            |    name TEXT NOT NULL,
            |    namespace TEXT NOT NULL,
            |    value BLOB NOT NULL,
            |    PRIMARY KEY(name, namespace)
            |)
            """.trimMargin(), 0)

      }
      if (oldVersion <= 6 && newVersion > 6) {

        // SQLite's ALTER TABLE cannot change a column default, so the table is rebuilt instead. It
        // is renamed, recreated with passType defaulting to 'TEST' rather than 'FLIGHT', refilled
        // by copying every column, and then the old copy is dropped.
        driver.execute(null, """ALTER TABLE PassDetail RENAME  TO TempPassDetail""", 0)

        driver.execute(null, """
            |CREATE TABLE PassDetail (
            |    id TEXT PRIMARY KEY,
            |    policyShortCode TEXT,
            |    passDescription TEXT,
            |    userToken TEXT,
            |    issuedOn TEXT,
            |    issuedOnTimestamp INTEGER,
            |    validUntil TEXT,
            |    validUntilTimestamp INTEGER NOT NULL,
            |    validUntilChronoUnit TEXT NOT NULL DEFAULT 'HOURS',
            |    policyId TEXT,
            |    qrPayload TEXT,
            |    passType TEXT NOT NULL DEFAULT 'TEST'
            |)
            """.trimMargin(), 0)

        // Both column lists are named, so the copy matches columns by name rather than by
        // position; in the renamed table, the columns added by migrations sit at the end.
        driver.execute(null, """
            |INSERT INTO PassDetail(id, policyShortCode,passDescription, userToken, issuedOn, issuedOnTimestamp, validUntil, validUntilTimestamp, validUntilChronoUnit, policyId, qrPayload, passType)
            |    SELECT id, policyShortCode, passDescription, userToken, issuedOn, issuedOnTimestamp, validUntil, validUntilTimestamp, validUntilChronoUnit, policyId, qrPayload, passType FROM TempPassDetail
            """.
            trimMargin(), 0)

        driver.execute(null, """DROP TABLE TempPassDetail""", 0)

      }
      if (oldVersion <= 7 && newVersion > 7) {

        // Existing passes get 0, so they read as not being samples.
        driver.execute(null, """ALTER TABLE PassDetail ADD COLUMN isSample INTEGER DEFAULT 0""",
            0)

      }
    }
  }
}
