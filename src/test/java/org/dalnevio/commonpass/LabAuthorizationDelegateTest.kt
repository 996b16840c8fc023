/*
 * Tests LabAuthorizationDelegate, built from the API client, trust service, database and settings
 * classes the app uses. It covers three things: how the retrieval type is chosen from a lab list's
 * data sources, the error result for a redirect that no sign-in started, and how observation
 * references are pulled from a FHIR bundle.
 */
package org.dalnevio.commonpass

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import co.touchlab.kermit.Kermit
import com.squareup.sqldelight.android.AndroidSqliteDriver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.dalnevio.commonpass.commontrust.AttestationServiceConfiguration
import org.dalnevio.commonpass.commontrust.CommonTrustService
import org.dalnevio.commonpass.commontrust.CommonTrustServiceConfiguration
import org.dalnevio.commonpass.commontrust.attestation.AttestationAppInfo
import org.dalnevio.commonpass.commontrust.attestation.InternalPlatformAttestationClient
import org.dalnevio.commonpass.commontrust.models.DataSourceIdentifier
import org.dalnevio.commonpass.commontrust.models.DataSourceType
import org.dalnevio.commonpass.commontrust.models.DataSourceType.CH_DIRECT
import org.dalnevio.commonpass.commontrust.models.DataSourceType.VC_ISSUER
import org.dalnevio.commonpass.commontrust.models.Lab
import org.dalnevio.commonpass.commontrust.models.RecordType
import org.dalnevio.commonpass.commontrust.models.RecordType.TEST
import org.dalnevio.commonpass.commontrust.models.RecordType.VACCINE
import org.dalnevio.commonpass.commontrust.models.getObservationReferences
import org.dalnevio.commonpass.db.CommonPassDb
import org.dalnevio.commonpass.models.CPResult
import org.dalnevio.commonpass.ktor.CommonPassApiImpl
import org.dalnevio.commonpass.repos.PassRepo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LabAuthorizationDelegateTest {

    @OptIn(ExperimentalStdlibApi::class)
    private fun delegate(): LabAuthorizationDelegate {
        val context: Context = ApplicationProvider.getApplicationContext()
        val log = Kermit()
        val api = CommonPassApiImpl("policy-key", "assembler-key", "https://policy.example/", "https://pass.example/", "https://assemblers.example/", log)
        val appInfo = AttestationAppInfo("org.dalnevio.commonpass", "1.0", 1)
        val trust = CommonTrustService(
            CommonTrustServiceConfiguration("org.dalnevio.commonpass", "https://app.example/redirect",
                AttestationServiceConfiguration(appInfo, "https://attestation.example/")),
            null, InternalPlatformAttestationClient(context), log
        )
        val db = DatabaseHelper(AndroidSqliteDriver(CommonPassDb.Schema, context, null), log, Dispatchers.IO)
        val settings = SharedSettingsHelper(log, AndroidSettings.Factory(context).create("COMMONPASS_SETTINGS"), "barracuda")
        return LabAuthorizationDelegate(api, trust, PassRepo(api, db, settings, log), log)
    }

    /**
     * Each pair becomes one data source in a single lab, with ids uuid-0, uuid-1 and so on in the
     * order given.
     */
    private fun lab(vararg sources: Pair<DataSourceType, RecordType>) = Lab(
        identifier = "lab", name = "Lab", sourceId = "source", loincCodes = emptyList(),
        datasources = sources.mapIndexed { i, (type, record) -> DataSourceIdentifier("uuid-$i", type, record) }
    )

    @Test
    fun retrievalTypeFollowsTheDataSourcesForTheExpectedRecordType() {
        val delegate = delegate()
        // Take the last two cases: one lab has VC_ISSUER for VACCINE and CH_DIRECT for TEST.
        // Expecting a vaccine leaves only the VC source, so the type is VC; expecting a test
        // leaves only the direct source, so it is DIRECT. Both kinds present for the wanted record
        // type give ALL, and neither gives NONE.
        val cases = listOf(
            Triple(emptyList<Lab>(), false, LabRetrievalType.NONE),
            Triple(listOf(lab(VC_ISSUER to TEST)), false, LabRetrievalType.VC),
            Triple(listOf(lab(CH_DIRECT to TEST)), false, LabRetrievalType.DIRECT),
            // the two kinds may sit in one lab or in different labs
            Triple(listOf(lab(VC_ISSUER to TEST, CH_DIRECT to TEST)), false, LabRetrievalType.ALL),
            Triple(listOf(lab(VC_ISSUER to VACCINE), lab(CH_DIRECT to VACCINE)), true, LabRetrievalType.ALL),
            // data sources of the other record type do not count
            Triple(listOf(lab(VC_ISSUER to VACCINE, CH_DIRECT to VACCINE)), false, LabRetrievalType.NONE),
            Triple(listOf(lab(VC_ISSUER to VACCINE, CH_DIRECT to TEST)), true, LabRetrievalType.VC),
            Triple(listOf(lab(VC_ISSUER to VACCINE, CH_DIRECT to TEST)), false, LabRetrievalType.DIRECT)
        )
        // Each case holds the labs, whether a vaccine record is expected, and the wanted retrieval
        // type; the labs and flag go into the failure message.
        for ((labs, vaccineExpected, expected) in cases) {
            assertEquals("$labs vaccineExpected=$vaccineExpected", expected, delegate.getRetrievalType(labs, vaccineExpected))
        }
    }

    @Test
    fun aRedirectNoSignInStartedIsAnError() {
        // A checklist for a lab with a single direct test source.
        val checklist = EvidenceChecklist(lab = lab(CH_DIRECT to TEST))
        // This delegate is new, so no sign-in came before the redirect; the call must return an
        // error result rather than throw.
        val result = runBlocking { delegate().updateEvidenceChecklistWithAuthorizationStatus("https://app.example/redirect?code=c&state=s", checklist) }
        // The result's text is the message shown if the assertion fails.
        assertTrue(result.toString(), result is CPResult.Error)
    }

    @Test
    fun reportReferencesSkipEntriesWithoutResults() {
        // The OperationOutcome entry has no result array and adds nothing; the DiagnosticReport's
        // single result gives Observation/1.
        val bundle = Json.parseToJsonElement("""{"entry":[{"resource":{"resourceType":"OperationOutcome"}},
            {"resource":{"resourceType":"DiagnosticReport","result":[{"reference":"Observation/1"}]}}]}""").jsonObject
        assertEquals(listOf("Observation/1"), bundle.getObservationReferences())
    }
}
