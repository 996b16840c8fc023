// Replacement servers (stubs/server): the real policy, pass, assembler, data services page,
// attestation and lab (SMART on FHIR) servers cannot be had here. This file reads their one data
// file, stubs/server/data.json: invitation codes, policies and their rules, labs, provider
// directory entries and patients with their records.
package org.dalnevio.commonpass.stubs.server

import java.io.File
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
class StubData(
    val settings: Settings = Settings(),
    val hosts: Hosts = Hosts(),
    @SerialName("api_keys") val apiKeys: ApiKeys,
    @SerialName("invitation_codes") val invitationCodes: List<InvitationCode>,
    val policies: List<PolicyDef>,
    val labs: List<LabDef>,
    val providers: List<ProviderDef>,
    val patients: List<PatientDef>,
    /** LOINC code of a COVID-19 test -> what kind of test it is. */
    @SerialName("test_codes") val testCodes: Map<String, TestCodeDef>,
    /** Coded test result (SNOMED CT) -> its display and its plain result. */
    @SerialName("result_codes") val resultCodes: Map<String, ResultCodeDef>,
    /** CVX vaccine code -> trade name and doses in its primary series. */
    @SerialName("vaccine_codes") val vaccineCodes: Map<String, VaccineCodeDef>,
) {
    /** Day that relative record dates (days_ago) count back from: the day the server started. */
    @kotlinx.serialization.Transient
    val anchor: LocalDate = LocalDate.now(ZoneOffset.UTC)

    fun invitationCode(code: String?): InvitationCode? =
        code?.trim()?.let { c -> invitationCodes.firstOrNull { it.code.equals(c, ignoreCase = true) } }
    fun policy(id: String?): PolicyDef? = policies.firstOrNull { it.id == id }
    fun lab(id: String?): LabDef? = labs.firstOrNull { it.id == id }
    fun provider(id: String?): ProviderDef? = providers.firstOrNull { it.identifier == id }
    fun providerForHost(host: String): ProviderDef? = providers.firstOrNull { it.host == host }
    fun labForProvider(provider: ProviderDef): LabDef? =
        lab(provider.labId) ?: labs.firstOrNull { lab -> lab.datasources.any { it.uuid == provider.identifier } }
    fun labForIssuer(iss: String): LabDef? = labs.firstOrNull { it.vcIssuer != null && it.vcIssuer.trimEnd('/') == iss.trimEnd('/') }
    fun patient(id: String?): PatientDef? = patients.firstOrNull { it.id == id }

    /** Every host name the server answers for. */
    val allHosts: List<String>
        get() = (listOf(hosts.policy, hosts.pass, hosts.assemblers, hosts.chdscollector, hosts.attestation) +
            providers.map { it.host } + labs.mapNotNull { it.vcIssuer?.let { iss -> URI(iss).host } } + hosts.credentialShare).distinct()

    fun instantOf(date: String?, daysAgo: Int?, time: String?): Instant = when {
        date != null -> parseInstant(date) ?: throw IllegalArgumentException("bad date $date in data file")
        else -> anchor.minusDays((daysAgo ?: 0).toLong()).atTime(LocalTime.parse(time ?: "09:00:00")).toInstant(ZoneOffset.UTC)
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true; isLenient = true }
        fun load(file: File): StubData = json.decodeFromString(serializer(), file.readText())
    }
}

@Serializable
class Settings(
    /** Sent by hello in the client-codename header, joined with commas. */
    @SerialName("client_codenames") val clientCodenames: List<String> = listOf("barracuda"),
    /** Observations per page of a FHIR search, when the request has no _count. */
    @SerialName("page_size") val pageSize: Int = 2,
    @SerialName("nonce_ttl_seconds") val nonceTtl: Long = 300,
    @SerialName("attest_ttl_seconds") val attestTtl: Long = 600,
    @SerialName("access_ttl_seconds") val accessTtl: Long = 900,
    @SerialName("refresh_ttl_seconds") val refreshTtl: Long = 86_400,
    @SerialName("lab_code_ttl_seconds") val labCodeTtl: Long = 600,
    @SerialName("lab_access_ttl_seconds") val labAccessTtl: Long = 3_600,
    @SerialName("lab_refresh_ttl_seconds") val labRefreshTtl: Long = 2_592_000,
    /** Preflight and pass requests accept only evidence this assembler issued, unchanged. */
    @SerialName("require_issued_evidence") val requireIssuedEvidence: Boolean = true,
    /** SMART Health Cards must carry a valid ES256 signature of a known issuer. */
    @SerialName("verify_shc_signature") val verifyShcSignature: Boolean = true,
    /** apkPackageName values the attestation accepts; empty accepts any. */
    @SerialName("allowed_apk_packages") val allowedApkPackages: List<String> = emptyList(),
    /** Accepted drift of the attestation's timestampMs, in seconds. */
    @SerialName("attestation_clock_skew_seconds") val attestationClockSkew: Long = 120,
)

@Serializable
class Hosts(
    val policy: String = "policy-release-server.example",
    val pass: String = "pass-release-server.example",
    val assemblers: String = "assemblers-release-server.example",
    val chdscollector: String = "chdscollector-release-server.example",
    val attestation: String = "app.prod-health.example",
    /** Where Affinidi share links point: the credentials that labs share (Credentials.kt). */
    @SerialName("credential_share") val credentialShare: String = "share.credential-vault.example",
)

@Serializable
class ApiKeys(val policy: String, val assembler: String)

@Serializable
class InvitationCode(
    val code: String,
    val description: String = "",
    val policies: List<String>,
    val labs: List<String>,
)

@Serializable
class PolicyDef(
    val id: String,
    val name: String,
    val description: String,
    @SerialName("short_code") val shortCode: String,
    @SerialName("intent_template_id") val intentTemplateId: String,
    @SerialName("intent_type") val intentType: String = "GeneralHealthPass",
    @SerialName("expecting_vaccination_record") val expectingVaccination: Boolean = false,
    @SerialName("is_test") val isTest: Boolean = false,
    val rule: RuleDef,
)

@Serializable
class RuleDef(
    /** "test" or "vaccination". */
    val evidence: String,
    @SerialName("accepted_results") val acceptedResults: List<String> = listOf("Negative"),
    /** Test types accepted (PCR, Antigen, ...); empty accepts any. */
    @SerialName("test_types") val testTypes: List<String> = emptyList(),
    @SerialName("max_age_hours") val maxAgeHours: Long? = null,
    /** Doses needed; 0 takes the primary series of the last dose's vaccine (vaccine_codes). */
    @SerialName("min_doses") val minDoses: Int = 0,
    @SerialName("min_days_since_last_dose") val minDaysSinceLastDose: Long = 0,
    /** CVX codes accepted; empty accepts any. */
    @SerialName("accepted_vaccine_codes") val acceptedVaccineCodes: List<String> = emptyList(),
    @SerialName("valid_for") val validFor: Long,
    /** "hours" or "days". */
    @SerialName("valid_unit") val validUnit: String = "hours",
    /** What the validity counts from: "test_date", "last_dose" or "issued". */
    @SerialName("valid_from") val validFrom: String = "issued",
)

@Serializable
class DataSourceDef(
    val uuid: String,
    val type: String,
    @SerialName("record_type") val recordType: String,
)

@Serializable
class LabDef(
    val id: String,
    val name: String,
    val location: String? = null,
    val phone: String? = null,
    @SerialName("source_id") val sourceId: String,
    @SerialName("loinc_codes") val loincCodes: List<String> = emptyList(),
    val datasources: List<DataSourceDef>,
    /** SMART Health Card issuer (iss) of this lab, for its VC_ISSUER data sources. */
    @SerialName("vc_issuer") val vcIssuer: String? = null,
    /** Issuer id of this lab for each other credential kind (vc_flavor: OpenCerta, HKHealthCert, Affinidi). */
    @SerialName("credential_issuers") val credentialIssuers: Map<String, String> = emptyMap(),
    /** False for a lab the directory lists but whose records no assembler takes (error 2702). */
    @SerialName("assembler_registered") val assemblerRegistered: Boolean = true,
)

@Serializable
class CertPinDef(val hostname_pattern: String, val pin: String)

@Serializable
class ProviderDef(
    val identifier: String,
    val name: String,
    val description: String? = null,
    @SerialName("logo_uri") val logoUri: String? = null,
    @SerialName("thumbnail_logo_uri") val thumbnailLogoUri: String? = null,
    @SerialName("client_id") val clientId: String,
    /** Null for a public client. */
    @SerialName("client_secret") val clientSecret: String? = null,
    @SerialName("base_uri") val baseUri: String,
    val scope: String,
    @SerialName("provider_type") val providerType: String,
    @SerialName("privacy_policy_uri") val privacyPolicyUri: String? = null,
    @SerialName("consent_message") val consentMessage: String,
    @SerialName("disclaimer_title") val disclaimerTitle: String? = null,
    @SerialName("disclaimer_text") val disclaimerText: String? = null,
    @SerialName("created_date_time") val created: String,
    @SerialName("modified_date_time") val modified: String,
    val visible: Boolean = true,
    @SerialName("authentication_allowed") val authenticationAllowed: Boolean = true,
    val deactivated: Boolean = false,
    @SerialName("clear_data") val clearData: Boolean = false,
    @SerialName("invalidate_before_date") val invalidateBeforeDate: String? = null,
    @SerialName("clear_data_before_date") val clearDataBeforeDate: String? = null,
    @SerialName("enforce_cert_pinning") val enforceCertPinning: Boolean = false,
    @SerialName("cert_pins") val certPins: List<CertPinDef> = emptyList(),
    @SerialName("passive_min_refresh_interval_seconds") val passiveMinRefresh: Long = 3_600,
    @SerialName("active_min_refresh_interval_seconds") val activeMinRefresh: Long = 300,
    // Lab-server side, never sent to the app:
    @SerialName("lab_id") val labId: String? = null,
    @SerialName("redirect_uris") val redirectUris: List<String>,
    /** False: Observation search answers 404, so clients fall back to DiagnosticReport. */
    @SerialName("observation_search") val observationSearch: Boolean = true,
    /** An Observation search also returns the patient's Immunizations (search mode "include"). */
    @SerialName("search_includes_immunizations") val searchIncludesImmunizations: Boolean = false,
) {
    val isPublicClient: Boolean get() = clientSecret == null
    val host: String get() = URI(baseUri).host.lowercase()
    /** Path of the FHIR base, without leading or trailing slash (e.g. "fhir/r4"). */
    val basePath: String get() = (URI(baseUri).path ?: "").trim('/')
    val isDstu2: Boolean get() = providerType.endsWith("2")
}

@Serializable
class IdentifierDef(val label: String, val system: String, val value: String, val assigner: String? = null)

@Serializable
class ObservationDef(
    val id: String,
    /** LOINC code; must be one of test_codes. */
    val code: String,
    /** SNOMED CT code of the result; must be one of result_codes. */
    @SerialName("result_code") val resultCode: String,
    @SerialName("days_ago") val daysAgo: Int? = null,
    val time: String? = null,
    /** Absolute date-time instead of days_ago/time. */
    val date: String? = null,
    val method: String? = null,
)

@Serializable
class ImmunizationDef(
    val id: String,
    val cvx: String,
    val lot: String,
    @SerialName("days_ago") val daysAgo: Int? = null,
    val time: String? = null,
    val date: String? = null,
)

@Serializable
class PatientDef(
    val id: String,
    /** Identifier of the provider directory entry (lab server) that holds this patient. */
    val provider: String,
    val given: List<String>,
    val family: String,
    val gender: String,
    @SerialName("birth_date") val birthDate: String,
    val identifier: IdentifierDef? = null,
    val observations: List<ObservationDef> = emptyList(),
    val immunizations: List<ImmunizationDef> = emptyList(),
) {
    val fullName: String get() = (given + family).joinToString(" ")
}

@Serializable
class TestCodeDef(
    val display: String,
    @SerialName("test_type") val testType: String,
    /** Evidence type the assembler gives such a test. */
    @SerialName("evidence_type") val evidenceType: String,
)

@Serializable
class ResultCodeDef(val display: String, val result: String)

@Serializable
class VaccineCodeDef(
    val display: String,
    @SerialName("trade_name") val tradeName: String,
    @SerialName("series_doses") val seriesDoses: Int,
)
