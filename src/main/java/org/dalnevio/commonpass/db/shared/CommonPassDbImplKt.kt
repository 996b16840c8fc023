@file:JvmName("CommonPassDbImplKt")

package org.dalnevio.commonpass.db.shared

import com.squareup.sqldelight.db.SqlDriver
import org.dalnevio.commonpass.db.CommonPassDb
import org.dalnevio.commonpass.db.PassDetail
import kotlin.reflect.KClass

/**
 * Opens the database on the given driver. The adapter is required for converting
 * validUntilChronoUnit.
 */
public fun KClass<CommonPassDb>.newInstance(driver: SqlDriver, PassDetailAdapter: PassDetail.Adapter):
    CommonPassDb = CommonPassDbImpl(driver, PassDetailAdapter)

/**
 * Schema that creates a database at version 8 or migrates one up to it.
 */
public val KClass<CommonPassDb>.schema: SqlDriver.Schema
  get() = CommonPassDbImpl.Schema
