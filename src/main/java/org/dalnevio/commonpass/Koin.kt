/*
 * Builds the shared dependency graph with Koin from a platform-supplied module plus a core module
 * of singletons for the two repositories, the database helper and the settings helper. Each of
 * these gets its own Kermit logger, resolved through getWith with a tag string. Both repositories
 * share one SharedSettingsHelper and one CommonPassApi instance. initKoin must run before any
 * lookup: it runs the caller's declaration first, then loads both modules.
 */
package org.dalnevio.commonpass

import co.touchlab.kermit.Kermit
import kotlinx.coroutines.Dispatchers
import org.dalnevio.commonpass.ktor.CommonPassApi
import org.dalnevio.commonpass.repos.AppInfoRepo
import org.dalnevio.commonpass.repos.PassRepo
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.module

val DB_SECRET_KEY = "dbSecret"

expect val platformModule: Module

fun getEnvironment(): Environment = environment

/**
 * With createdAtStart = false, each single is built on its first lookup rather than when initKoin
 * runs.
 */
private val coreModule = module(createdAtStart = false) {
    single { AppInfoRepo(
        TransformNetworkHeader(get<CommonPassApi>(), getWith("TransformNetworkHeader")),
        get<SharedSettingsHelper>(),
        getEnvironment().versionCodeName(),
        getWith<Kermit>("AppInfoRepo")
    ) }

    single { PassRepo(
        get<CommonPassApi>(),
        get<DatabaseHelper>(),
        get<SharedSettingsHelper>(),
        getWith("PassRepo")
    ) }

    single { DatabaseHelper(
        get(),
        getWith("DatabaseHelper"),
        Dispatchers.Default
    ) }

    single { SharedSettingsHelper(
        getWith("SharedSettingsHelper"),
        get(),
        getEnvironment().versionCodeName()
    ) }
}

fun initKoin(appDeclaration: KoinAppDeclaration = {}) = startKoin {
    appDeclaration()
    modules(platformModule, coreModule)
}

// small helper function to inject preset params
inline fun <reified T : Any>Scope.getWith(vararg params: Any?) =
    get<T>(parameters = { parametersOf(*params)} )
