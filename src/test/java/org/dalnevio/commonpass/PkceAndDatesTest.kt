package org.dalnevio.commonpass

import android.app.Application
import java.time.Instant
import java.time.OffsetDateTime
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PkceAndDatesTest {

    @Test
    fun pkceStateVerifierAndS256Challenge() {
        // the lengths the authorization client asks for: state 16, code verifier 64
        for (length in listOf(16, 64)) {
            val value = generateUrlSafeRandomString(length)!!
            assertTrue(value, Regex("[A-Za-z0-9_-]{$length}").matches(value))
            assertNotEquals(value, generateUrlSafeRandomString(length))
        }
        // RFC 7636 appendix B
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", sha256("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
    }

    @Test
    fun serverDateFormatsParseToTheirInstants() {
        val defaultZone = TimeZone.getDefault()
        // a zone far from UTC, so that an offset that is ignored shows
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            assertEquals(Instant.parse("2021-06-01T12:00:00Z").toEpochMilli(), "2021-06-01T12:00:00.000000Z".passStringToMillis())
            assertEquals(Instant.parse("2021-06-02T12:00:00Z").toEpochMilli(), "2021-06-02T12:00:00Z".validUntilStringToMillis())
            assertEquals(Instant.parse("2021-05-31T07:15:00Z").toEpochMilli(), "2021-05-31T09:15:00+02:00".testEvidenceStringToMillis())
            assertEquals(Instant.parse("2021-05-31T07:15:00Z").toEpochMilli(), "2021-05-31T07:15:00Z".testEvidenceStringToMillis())
            // a date of birth is midnight where the user is
            assertEquals(OffsetDateTime.parse("1990-04-15T00:00:00+09:00").toInstant().toEpochMilli(), dateOfBirthStringToMillis("1990-04-15"))

            // no date is the epoch; a date that does not parse is reported without its digits
            assertEquals(0L, "".passStringToMillis())
            assertEquals(0L, dateOfBirthStringToMillis(""))
            val e = assertThrows(DateParseException::class.java) { dateOfBirthStringToMillis("15/04/1990") }
            assertTrue(e.message!!, e.message!!.endsWith("**/**/****"))
            assertFalse(e.message!!.contains("1990"))
            assertEquals("****-**-**T**:**:**Z", obfuscateDateString("2021-06-02T12:00:00Z"))

            // dates written and read on several threads at once each keep their own instant
            val misses = AtomicInteger()
            (1..4).map { day ->
                val millis = Instant.parse("2021-06-0${day}T12:00:00Z").toEpochMilli()
                thread {
                    repeat(2000) {
                        val back = runCatching { Json.decodeFromString(Date, Json.encodeToString(Date, Date.fromMillis(millis))) }
                        if (back.getOrNull()?.toLongMillis() != millis) misses.incrementAndGet()
                    }
                }
            }.forEach { it.join() }
            assertEquals(0, misses.get())
        } finally {
            TimeZone.setDefault(defaultZone)
        }
    }
}
