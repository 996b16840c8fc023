/*
 * Sends consentToDebugging through CommonPassApiImpl to an HTTP server on the loopback address,
 * which answers with whatever status and body the case has set. The tests then check the
 * NotSatisfiedException the client throws. Error bodies come in two shapes, a JSON list or an
 * object under "message". Codes 2301 and 2302 become ServerResult, the four listed codes become
 * SomethingWentWrong with a name, and bodies that cannot be read give code 2403.
 */
package org.dalnevio.commonpass

import android.app.Application
import co.touchlab.kermit.Kermit
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.dalnevio.commonpass.commontrust.NotSatisfiedException
import org.dalnevio.commonpass.ktor.CommonPassApiImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The 4xx bodies go through the real client: an assembler on this machine answers
 * consent-to-debugging with the status and body each case sets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@OptIn(ExperimentalStdlibApi::class)
class NotSatisfiedExceptionTest {
    /**
     * Volatile, because the server's handler reads these on its own thread while the test thread
     * writes them.
     */
    @Volatile private var status = 400
    @Volatile private var body = ""
    /**
     * Port 0 lets the system pick a free port, which is read back below to build the URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The declared length is the exact byte count of the body that follows.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    /**
     * The policy, pass and assembler base URLs all point at this one server.
     */
    private val api = CommonPassApiImpl("policy-key", "assembler-key", url, url, url, Kermit())

    @After
    fun stop() = server.stop(0)

    private fun failureFor(responseStatus: Int, responseBody: String): NotSatisfiedException {
        // Set before the call so that the handler answers with them.
        status = responseStatus
        body = responseBody
        try {
            // This request body is what SomethingWentWrong later reports back as jsonString.
            runBlocking { api.consentToDebugging("""{"sent":true}""") }
        } catch (e: NotSatisfiedException) {
            return e
        }
        // Reached only if the call returns normally; any other exception type propagates and fails
        // the test by itself.
        throw AssertionError("no NotSatisfiedException for $responseStatus $responseBody")
    }

    /**
     * List shape: a JSON array of objects with code, error_message and error_description.
     */
    private fun list(code: String) = """[{"code":"$code","error_message":"Not met","error_description":"Evidence does not meet $code"}]"""
    /**
     * Object shape: one such error under the "message" key.
     */
    private fun message(code: String) = """{"message":{"code":"$code","error_message":"Not met","error_description":"Evidence does not meet $code"}}"""

    @Test
    fun bothErrorBodyShapesBecomeTheServerResult() {
        // The list shape on 400 and the object shape on 422 both give ServerResult.
        for ((responseStatus, responseBody, code) in listOf(Triple(400, list("2301"), "2301"), Triple(422, message("2302"), "2302"))) {
            val e = failureFor(responseStatus, responseBody) as NotSatisfiedException.ServerResult
            assertEquals(code, e.code)
            assertEquals("Not met", e.error.errorMessage)
            assertEquals("Evidence does not meet $code", e.error.errorDescription)
        }
    }

    @Test
    fun somethingWentWrongCodesAndUnreadableBodies() {
        // In either body shape, each of these codes gives SomethingWentWrong with the paired name
        // as its message.
        val expected = mapOf("2403" to "UNKNOWN_ERROR", "2507" to "CALL_TO_VALIDATE_FAILED",
            "2701" to "NO_VALID_RECORD_TYPES", "2702" to "NO_ASSEMBLER_REGISTERED")
        for ((code, name) in expected) {
            for (responseBody in listOf(list(code), message(code))) {
                val e = failureFor(400, responseBody) as NotSatisfiedException.SomethingWentWrong
                assertEquals(code, e.code)
                assertEquals(name, e.message)
                assertEquals("""{"sent":true}""", e.jsonString)
            }
        }
        // Plain text, an empty list and an object with no message all fall back to 2403, the code
        // listed above as UNKNOWN_ERROR.
        for (responseBody in listOf("Bad Request", "[]", """{"error":"no"}""")) {
            val e = failureFor(404, responseBody) as NotSatisfiedException.SomethingWentWrong
            assertEquals("2403", e.code)
            assertEquals("""{"sent":true}""", e.jsonString)
        }
    }
}
