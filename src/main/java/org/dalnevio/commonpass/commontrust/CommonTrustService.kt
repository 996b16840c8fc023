/*
 * Builds and holds the service graph for retrieving lab results: an attestation client, a FHIR
 * service factory over the two FHIR services built here, an authorization client that depends on
 * both, and a barcode scanner state machine factory. One process-wide instance is created by
 * initialize and kept in an atomic reference. sharedInstance throws until that has happened, and
 * any second initialize throws. Callers fetch a data source gateway, start and then complete
 * authorization against it, and fetch a health record summary. That last step combines tokens from
 * the authorization client with patient and health resources from the FHIR service matched to the
 * gateway.
 */
package org.dalnevio.commonpass.commontrust

import co.touchlab.kermit.Kermit
import co.touchlab.stately.freeze
import co.touchlab.stately.concurrency.value
import io.ktor.http.Url
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.dalnevio.commonpass.commontrust.attestation.AppAttestationServiceClient
import org.dalnevio.commonpass.commontrust.attestation.InternalPlatformAttestationClient
import org.dalnevio.commonpass.commontrust.auth.AuthorizationClientException
import org.dalnevio.commonpass.commontrust.auth.AuthorizationRequest
import org.dalnevio.commonpass.commontrust.auth.CommonTrustAuthorizationClient
import org.dalnevio.commonpass.commontrust.auth.CommonTrustAuthorizationException
import org.dalnevio.commonpass.commontrust.auth.CommonTrustAuthorizationStatus
import org.dalnevio.commonpass.commontrust.fhir.DefaultDataSourceGatewayConfigurationDataSource
import org.dalnevio.commonpass.commontrust.fhir.QueryParameters
import org.dalnevio.commonpass.commontrust.fhir.service.DefaultFHIRServiceFactory
import org.dalnevio.commonpass.commontrust.fhir.service.FHIRService
import org.dalnevio.commonpass.commontrust.fhir.service.FHIRServiceFactory
import org.dalnevio.commonpass.commontrust.fhir.service.hapi.HAPIDSTU2FHIRService
import org.dalnevio.commonpass.commontrust.fhir.service.hapi.HAPIR4FHIRService
import org.dalnevio.commonpass.commontrust.keyvaluestore.ConcreteKeyValueStore
import org.dalnevio.commonpass.commontrust.keyvaluestore.NamespacedKeyValueStore
import org.dalnevio.commonpass.commontrust.models.DataSourceGateway
import org.dalnevio.commonpass.commontrust.models.FHIRRecord
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.models.swagger.HealthRecord
import org.dalnevio.commonpass.models.swagger.HealthRecordSummary
import org.dalnevio.commonpass.models.swagger.Requirement
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerStateMachine
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerStateMachineFactory

class CommonTrustService(
    commonTrustServiceConfiguration: CommonTrustServiceConfiguration,
    namespacedKeyValueStore: NamespacedKeyValueStore?,
    internalPlatformAttestationClient: InternalPlatformAttestationClient,
    log: Kermit
) {
    private val appAttestationServiceClient: AppAttestationServiceClient
    private val fhirServiceFactory: FHIRServiceFactory
    private val commonTrustAuthorizationClient: CommonTrustAuthorizationClient
    private val barcodeScannerStateMachineFactory: BarcodeScannerStateMachineFactory

    companion object {
        /**
         * Each constant is passed with the caller's store to ConcreteKeyValueStore, one per
         * client, so the attestation and authorization clients use separate namespaces of the same
         * store.
         */
        private const val attestationKVSNamespace = "app_attestation_service"
        private const val ctAuthServiceKVSNamespace = "ct_auth_service"

        /**
         * Holds the shared instance; it is null until initialize succeeds, and no code here ever
         * resets it.
         */
        private val commonTrustServiceAtomicRef = AtomicReference<CommonTrustService?>(null)

        /**
         * Initializes the static shared instance of [CommonTrustService]. This method must be called before a shared
         * instance of [CommonTrustService] can be retrieved.
         *
         * @param commonTrustServiceConfiguration A [CommonTrustServiceConfiguration] instance for configuration
         * parameters.
         * @param namespacedKeyValueStore A [NamespacedKeyValueStore] implementation for caching values. Can pass null to
         * disable caching.
         * @param internalPlatformAttestationClient A platform-specific implementation of the
         * [InternalPlatformAttestationClient] interface.
         * @param log The log that will be used for writing log messages.
         */
        @Throws(CommonTrustException::class)
        fun initialize(
            commonTrustServiceConfiguration: CommonTrustServiceConfiguration,
            namespacedKeyValueStore: NamespacedKeyValueStore?,
            internalPlatformAttestationClient: InternalPlatformAttestationClient,
            log: Kermit
        ) {
            // The instance is fully built and frozen before the slot is claimed, so a call that
            // loses a race has built an instance that is simply dropped; freeze makes the object
            // graph immutable for sharing across threads under Kotlin/Native's memory model.
            val commonTrustService = CommonTrustService(
                commonTrustServiceConfiguration,
                namespacedKeyValueStore,
                internalPlatformAttestationClient,
                log
            ).freeze()

            // compareAndSet succeeds only while the slot still holds null, so exactly one
            // initialize call wins even under concurrent calls, and every later call throws
            // instead of replacing the instance.
            if (!commonTrustServiceAtomicRef.compareAndSet(
                    null,
                    commonTrustService
            )
            ) {
                throw CommonTrustException.InvalidConfiguration("CommonTrustService instance already initialized")
            }
        }

        val sharedInstance: CommonTrustService
            @Throws(CommonTrustException.InvalidConfiguration::class)
            get() {
                // A missing instance throws rather than returning null, so callers never need a
                // null check but must call initialize first.
                return commonTrustServiceAtomicRef.value
                    ?: throw CommonTrustException.InvalidConfiguration("CommonTrustService instance not initialized. Call CommonTrustService.initialize")
            }
    }

    /**
     * Order matters: the attestation client and FHIR factory must be assigned before the
     * authorization client, which is built from both.
     */
    init {
        this.appAttestationServiceClient = this.createAppAttestationServiceClient(
            commonTrustServiceConfiguration,
            namespacedKeyValueStore,
            internalPlatformAttestationClient,
            log
        )
        this.fhirServiceFactory = this.createFHIRServiceFactory(log)
        this.commonTrustAuthorizationClient = this.createCommonTrustAuthorizationClient(
            commonTrustServiceConfiguration,
            this.appAttestationServiceClient,
            this.fhirServiceFactory,
            namespacedKeyValueStore,
            log
        )

        this.barcodeScannerStateMachineFactory = BarcodeScannerStateMachineFactory()
    }

    private fun createAppAttestationServiceClient(
        commonTrustServiceConfiguration: CommonTrustServiceConfiguration,
        namespacedKeyValueStore: NamespacedKeyValueStore?,
        internalPlatformAttestationClient: InternalPlatformAttestationClient,
        log: Kermit
    ): AppAttestationServiceClient {
        val attestationServiceConfiguration = commonTrustServiceConfiguration.attestationServiceConfiguration

        // With a null store no wrapper is made, and the attestation client receives null, which
        // the initialize docs describe as disabling caching.
        val namespacedAttestationKVS = namespacedKeyValueStore?.let { keyValueStore ->
            ConcreteKeyValueStore(
                attestationKVSNamespace,
                keyValueStore
            )
        }

        return AppAttestationServiceClient(
            attestationServiceConfiguration.attestationAppInfo,
            Url(attestationServiceConfiguration.attestationServiceUri),
            internalPlatformAttestationClient,
            namespacedAttestationKVS,
            log
        )
    }

    private fun createFHIRServiceFactory(log: Kermit): FHIRServiceFactory {
        val fhirServices = createFHIRServices(log)
        return DefaultFHIRServiceFactory(fhirServices)
    }

    /**
     * The factory receives two services, each constructed with its own list of short codes; which
     * service a given gateway gets is decided inside DefaultFHIRServiceFactory, not here.
     */
    private fun createFHIRServices(log: Kermit): List<FHIRService> {
        val hapidstu2FHIRService = HAPIDSTU2FHIRService(
            listOf("SS2", "CP2"),
            log
        )
        val hapir4FHIRService = HAPIR4FHIRService(
            listOf("SS4", "CP4"),
            log
        )

        return listOf(hapidstu2FHIRService, hapir4FHIRService)
    }

    private fun createCommonTrustAuthorizationClient(
        commonTrustServiceConfiguration: CommonTrustServiceConfiguration,
        appAttestationServiceClient: AppAttestationServiceClient,
        fhirServiceFactory: FHIRServiceFactory,
        namespacedKeyValueStore: NamespacedKeyValueStore?,
        log: Kermit
    ): CommonTrustAuthorizationClient {
        // This configuration source is built over the same FHIR factory used for record fetching,
        // so authorization and data retrieval resolve gateways through one factory.
        val defaultDataSourceGatewayConfigurationDataSource =
            DefaultDataSourceGatewayConfigurationDataSource(fhirServiceFactory)

        // Follows the same null rule as the attestation store: without a store, the authorization
        // client is given null.
        val namespacedCTAuthKVS = namespacedKeyValueStore?.let { keyValueStore ->
            ConcreteKeyValueStore(
                ctAuthServiceKVSNamespace,
                keyValueStore
            )
        }

        return CommonTrustAuthorizationClient(
            Url(commonTrustServiceConfiguration.commonTrustOAuthRedirectUri),
            appAttestationServiceClient,
            defaultDataSourceGatewayConfigurationDataSource,
            namespacedCTAuthKVS,
            log
        )
    }

    /**
     * Entry point for retrieving a [DataSourceGateway] instance.
     *
     * @param dataSourceGatewayIdentifier An identifier for an available [DataSourceGateway].
     *
     * @return A [DataSourceGateway] instance built from the matching provider directory entry.
     */
    suspend fun fetchDataSourceGateway(dataSourceGatewayIdentifier: String): DataSourceGateway {
        // The identifier is resolved through the attestation client, and the returned provider
        // directory entry is converted into a gateway; behaviour for an unknown identifier depends
        // on that client.
        val providerDirectoryEntry =
            appAttestationServiceClient.fetchDataProvider(dataSourceGatewayIdentifier)

        return DataSourceGateway.fromProviderDirectoryEntry(providerDirectoryEntry)
    }

    // Always reports that authorization is needed.
    fun checkAuthorizationStatus(): CommonTrustAuthorizationStatus {
        // No stored state is read, so the result stays the same even after completeAuthorization
        // has run.
        return CommonTrustAuthorizationStatus.NeedsAuthorization
    }

    /**
     * The gateway and alias passed here should match those later given to
     * fetchHealthRecordSummary, which looks up tokens by the same pair.
     */
    suspend fun startAuthorization(
        dataSourceGateway: DataSourceGateway,
        userAlias: String
    ): AuthorizationRequest {
        return commonTrustAuthorizationClient.startAuthorization(dataSourceGateway, userAlias)
    }

    @Throws(
        AuthorizationClientException.InvalidState::class,
        AuthorizationClientException.MissingCode::class,
        AuthorizationClientException.TokenExchangeFailed::class
    )
    /**
     * The redirect string is parsed into a Url and handed to the authorization client, whose
     * checks on state, code and token exchange are the source of the declared exceptions.
     */
    suspend fun completeAuthorization(redirectUrlString: String) {
        commonTrustAuthorizationClient.processAuthorizationRedirectUri(Url(redirectUrlString))
    }

    @Throws(CommonTrustAuthorizationException.NeedsAuth::class)
    suspend fun fetchHealthRecordSummary(
        lab: Lab,
        dataSourceGateway: DataSourceGateway,
        userAlias: String,
        queryParameters: QueryParameters
    ): HealthRecordSummary {
        // Tokens are looked up before any FHIR call, so no patient or record request is sent
        // without authorization data for this gateway and alias.
        val authorizationTokenHolder =
            commonTrustAuthorizationClient.getAuthorizationTokenHolder(
                dataSourceGateway, userAlias
            )

        // The service is chosen once per gateway, so the patient fetch and the record fetch below
        // go through the same FHIR service.
        val fhirService = fhirServiceFactory.getFHIRService(dataSourceGateway)

        val patientResource = fhirService.fetchPatientResource(dataSourceGateway, authorizationTokenHolder)

        val fhirRecord = fhirService.fetchHealthResources(
            dataSourceGateway,
            authorizationTokenHolder,
            queryParameters
        )

        // Neither when has an else branch, so adding a FHIRRecord subtype stops compilation until
        // both are updated; for example, a DiagnosticReport yields null observations plus its
        // report, while a CompoundRecord yields both.
        val observationList = when(fhirRecord) {
            is FHIRRecord.DiagnosticReport -> null
            is FHIRRecord.ObservationList -> fhirRecord.observationList
            is FHIRRecord.CompoundRecord -> fhirRecord.observationList
        }

        val diagnosticReport = when(fhirRecord) {
            is FHIRRecord.DiagnosticReport -> fhirRecord.report
            is FHIRRecord.ObservationList -> null
            is FHIRRecord.CompoundRecord -> fhirRecord.report
        }

        // The summary always holds exactly one record, with a fresh random UUID as its id, the
        // lab's identifier, and a fixed requirement string.
        return HealthRecordSummary(
            listOf(HealthRecord(UUID.randomUUID().toString(), lab.identifier, patientResource, observationList, diagnosticReport)),
            Requirement("covid19pcr")
        )
    }

    /**
     * Delegates to the factory created once in init.
     */
    fun createBarcodeScannerStateMachine(): BarcodeScannerStateMachine {
        return barcodeScannerStateMachineFactory.createStateMachine()
    }
}
