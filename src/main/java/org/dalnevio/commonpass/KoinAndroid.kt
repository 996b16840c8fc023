/*
 * Registers Android implementations with Koin and builds the trust service from the same
 * environment settings. The module provides three singletons: the API client, the SQL driver and a
 * settings store. The driver is either encrypted through SQLCipher or plain, depending on a config
 * flag. createCommonTrustService assembles a configuration from app info and environment URLs,
 * takes a key-value store from DatabaseHelper, initializes the shared service and returns its
 * shared instance.
 */
package org.dalnevio.commonpass

import android.content.Context
import co.touchlab.kermit.Kermit
import com.russhwolf.settings.Settings
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory
import org.dalnevio.commonpass.commontrust.AttestationServiceConfiguration
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.commontrust.CommonTrustServiceConfiguration
import org.dalnevio.commonpass.commontrust.attestation.AttestationAppInfo
import org.dalnevio.commonpass.commontrust.attestation.InternalPlatformAttestationClient
import org.dalnevio.commonpass.db.CommonPassDb
import org.dalnevio.commonpass.ktor.CommonPassApi
import org.dalnevio.commonpass.ktor.CommonPassApiImpl
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Both the API client and the trust service read their keys and URLs from this one value.
 */
val environment = Environment("release")

@OptIn(ExperimentalStdlibApi::class)
actual val platformModule = module {
    single<CommonPassApi> {
        // Each Kermit logger is resolved with a tag parameter, so log lines carry the component
        // name.
        CommonPassApiImpl(environment.commonPassPolicyApiKey(), environment.commonPassAssemblerApiKey(), cpPolicyUrl, cpPassUrl, assemblersUrl, log = get<Kermit> { parametersOf("CommonPassApi") })
    }
    single<SqlDriver> {
        // Encrypted builds open the database through SQLCipher with the stored per-install secret
        if (CommonConfig.ENCRYPTED_DB)
            // The two branches use different file names. Toggling the flag therefore opens a
            // separate database instead of reading the other one.
            AndroidSqliteDriver(CommonPassDb.Schema, get<Context>(), "CommonPassDbSecure",
                    factory = SupportFactory(SQLiteDatabase.getBytes(DbSecretSaver.getOrCreateDbSecret(get<Context>()).toCharArray())))
        else
            AndroidSqliteDriver(CommonPassDb.Schema, get<Context>(), "CommonPassDb")
    }
    // The store is opened under a fixed name, and a different name would open a different store.
    single<Settings> { AndroidSettings.Factory(get<Context>()).create("COMMONPASS_SETTINGS") }
}

fun createCommonTrustService(scope: Scope, attestationAppInfo: AttestationAppInfo): CommonTrustService {
    val conf = CommonTrustServiceConfiguration(
            appId = attestationAppInfo.applicationId,
            commonTrustOAuthRedirectUri = environment.commonTrustOAuthRedirectUrl(),
            attestationServiceConfiguration = AttestationServiceConfiguration(attestationAppInfo, environment.attestationServiceUrl()),
            loggingEnabled = true
    )
    // DatabaseHelper must be resolvable from the passed scope, since the trust service stores its
    // state through this accessor.
    val store = scope.get<DatabaseHelper> { parametersOf("DatabaseHelper") }.keyValueStoreAccessor
    CommonTrustService.initialize(conf, store, InternalPlatformAttestationClient(scope.get<Context>()),
            scope.get<Kermit> { parametersOf("CommonTrustService") })
    // sharedInstance is read only after initialize has run above.
    return CommonTrustService.sharedInstance
}
