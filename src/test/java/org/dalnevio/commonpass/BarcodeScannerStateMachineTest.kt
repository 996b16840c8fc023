/*
 * Tests the barcode scanner state machine through handleBarcode with three kinds of code: a SMART
 * Health Card numeric QR built here from a freshly signed JWS, a set of OpenCerta binary fragments
 * scanned out of order, and a URL that no handler takes. Each test gets its machine from the
 * factory, because a machine keeps state between calls, such as the fragments gathered so far and
 * whether a scan has completed. Failures are also passed through toNotSatisfiedException to check
 * the outcome and code the user would get.
 */
package org.dalnevio.commonpass

import co.touchlab.kermit.Kermit
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.zip.Deflater
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerStateMachine
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerStateMachineFactory
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCard.SMARTHealthCardCompletedPayload
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.toNotSatisfiedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BarcodeScannerStateMachineTest {
    private val log = Kermit()
    /**
     * JWS segments are base64url without '=' padding, so every segment is written with this
     * encoder.
     */
    private val base64Url = Base64.getUrlEncoder().withoutPadding()

    /**
     * Use a fresh machine for each scan sequence; a reused one would carry a finished or partial
     * scan into the next case.
     */
    private fun machine(): BarcodeScannerStateMachine = BarcodeScannerStateMachineFactory().createStateMachine()

    /** A signed SMART Health Card JWS: ES256 over header.payload, payload raw-DEFLATEd. */
    private fun smartHealthCardJws(): String {
        val payload = """{"iss":"https://issuer.example/shc","nbf":1622548800,"vc":{"type":["https://smarthealth.cards#health-card","https://smarthealth.cards#immunization"],
            "credentialSubject":{"fhirVersion":"4.0.1","fhirBundle":{"resourceType":"Bundle","type":"collection","entry":[
            {"fullUrl":"resource:0","resource":{"resourceType":"Patient","name":[{"family":"Doe","given":["Jane"]}],"birthDate":"1990-04-15"}},
            {"fullUrl":"resource:1","resource":{"resourceType":"Immunization","status":"completed","vaccineCode":{"coding":[{"system":"http://hl7.org/fhir/sid/cvx","code":"207"}]},
            "patient":{"reference":"resource:0"},"occurrenceDateTime":"2021-05-01"}}]}}}}""".replace("\n", "")
        // The second argument asks for raw DEFLATE with no zlib header or checksum, which matches
        // the "zip":"DEF" header below.
        val deflater = Deflater(Deflater.BEST_COMPRESSION, true).apply { setInput(payload.toByteArray()); finish() }
        val buffer = ByteArray(4096)
        // deflate returns how many bytes it wrote into the buffer, and only that many are kept;
        // the payload is far shorter than 4096 bytes even before compression.
        val compressed = buffer.copyOf(deflater.deflate(buffer))
        val header = """{"zip":"DEF","alg":"ES256","kid":"test-key"}"""
        val signingInput = base64Url.encodeToString(header.toByteArray()) + "." + base64Url.encodeToString(compressed)
        // A new P-256 key is made on each call, so the test checks only that the machine carries
        // the JWS through, not which key signed it.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        // The P1363 form gives the plain r||s bytes that a JWS ES256 signature holds, instead of
        // the DER sequence that SHA256withECDSA produces.
        val signature = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initSign(key.private); update(signingInput.toByteArray()) }.sign()
        return signingInput + "." + base64Url.encodeToString(signature)
    }

    @Test
    fun smartHealthCardNumericQrCompletesWithTheJwsAsItsCredential() = runBlocking {
        val jws = smartHealthCardJws()
        // In numeric mode each character becomes two digits of its code minus 45, so '.' (46)
        // gives "01" and 'e' (101) gives "56".
        val numeric = "shc:/" + jws.map { "%02d".format(it.code - 45) }.joinToString("")

        val scanner = machine()
        val state = scanner.handleBarcode(ScannedBarcode.Text(numeric), log)
        // Completed compares by value, so the digits must decode back to exactly this JWS.
        assertEquals(BarcodeScannerState.Completed(SMARTHealthCardCompletedPayload(jws)), state)
        assertTrue(scanner.isCompleted())

        val credential = scanner.getVerifiableCredential()
        assertEquals("SMARTHealthCard", credential.flavor)
        // The credential's request payload serialises back to the bare JWS string.
        assertEquals(jws, credential.verificationRequestPayload.toJSON())

        // a completed scan takes no further code
        val again = assertThrows(BarcodeScannerException.InvalidState::class.java) {
            scanner.handleBarcode(ScannedBarcode.Text(numeric), log)
        }
        // Scanning again after completion is InvalidState, which collapses to SomethingWentWrong.
        assertEquals(NotSatisfiedException.SomethingWentWrong::class, again.toNotSatisfiedException()::class)

        // an odd number of digits is a malformed code, which the user sees as not recognized
        val malformed = assertThrows(BarcodeScannerException.MalformedQRCode::class.java) {
            // Dropping one digit leaves an odd count, so the last character has no pair.
            machine().handleBarcode(ScannedBarcode.Text(numeric.dropLast(1)), log)
        }
        // MalformedQRCode maps to QRCodeNotRecognized, and the test asserts that its code is
        // "2504".
        assertEquals("2504", (malformed.toNotSatisfiedException() as NotSatisfiedException).code)
    }

    /** An OpenCerta v1 fragment: version, nonce (2 bytes), total, index; index 0 adds length (2), content type, compression. */
    private fun fragment(nonce: Int, total: Int, index: Int, payload: ByteArray, length: Int = 0): ScannedBarcode.Data {
        // The nonce is written as two big-endian bytes, so 0xBEEF gives 0xBE then 0xEF; total and
        // index are cut to one byte each by toByte.
        val header = byteArrayOf(1, (nonce shr 8).toByte(), nonce.toByte(), total.toByte(), index.toByte())
        // Only the fragment at index 0 carries the set header: the full document length in two
        // bytes, then a zero content type and a zero compression.
        val setHeader = if (index == 0) byteArrayOf((length shr 8).toByte(), length.toByte(), 0, 0 /* IDENTITY */) else byteArrayOf()
        return ScannedBarcode.Data(header + setHeader + payload)
    }

    @Test
    fun openCertaFragmentsAssembleInAnyOrderIntoTheCredential() = runBlocking {
        val document = """{"id":"urn:uuid:0b9b","type":["VerifiableCredential","HealthCertificate"],"credentialSubject":{"name":"Jane Doe","birthDate":"1990-04-15","result":"negative"}}"""
        val bytes = document.toByteArray()
        // The three pieces are split at bytes 60 and 120, and the last takes the rest, so the
        // document must be longer than 120 bytes.
        val parts = listOf(bytes.copyOfRange(0, 60), bytes.copyOfRange(60, 120), bytes.copyOfRange(120, bytes.size))
        val nonce = 0xBEEF
        // Every fragment is given the full length, but only index 0 writes it.
        val fragments = parts.mapIndexed { i, part -> fragment(nonce, 3, i, part, length = bytes.size) }

        val scanner = machine()
        // Index 2 is scanned first to show that order does not matter.
        val first = scanner.handleBarcode(fragments[2], log) as BarcodeScannerState.InProgress
        assertEquals(1 to 3, first.progress.scannedCount to first.progress.totalCount)
        // the same code scanned again does not count twice
        val repeated = scanner.handleBarcode(fragments[2], log) as BarcodeScannerState.InProgress
        assertEquals(1, repeated.progress.scannedCount)
        // a fragment of another set is refused while this one is in progress
        assertThrows(BarcodeScannerException.AlreadyInProgress::class.java) {
            // Only the nonce differs from the set in progress; the total and a real piece are
            // kept, so the refusal comes from the nonce.
            scanner.handleBarcode(fragment(0x0102, 3, 1, parts[1]), log)
        }
        val second = scanner.handleBarcode(fragments[0], log) as BarcodeScannerState.InProgress
        assertEquals(2 to 3, second.progress.scannedCount to second.progress.totalCount)
        assertFalse(scanner.isCompleted())

        // Index 1 is the last one missing, so it completes the set.
        assertTrue(scanner.handleBarcode(fragments[1], log) is BarcodeScannerState.Completed)
        val credential = scanner.getVerifiableCredential()
        assertEquals("OpenCerta", credential.flavor)
        // The payloads are compared as parsed JSON, so key order and spacing in the reassembled
        // document do not matter.
        assertEquals(Json.parseToJsonElement(document), Json.decodeFromString(JsonObject.serializer(), credential.verificationRequestPayload.toJSON()))
    }

    @Test
    fun aCodeNoHandlerTakesIsNotSupported() {
        val e = assertThrows(BarcodeScannerException.HandlerNotFound::class.java) {
            // A plain web URL that is not a health card.
            machine().handleBarcode(ScannedBarcode.Text("https://example.com/not-a-health-card"), log)
        }
        val notSatisfied = e.toNotSatisfiedException()
        assertTrue(notSatisfied is NotSatisfiedException.QRCodeNotSupported)
        // This is the code the user sees for an unsupported QR.
        assertEquals("2508", (notSatisfied as NotSatisfiedException).code)
    }
}
