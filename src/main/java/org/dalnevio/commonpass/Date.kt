/*
 * Defines a Date wrapper around java.util.Date that kotlinx.serialization writes as a formatted
 * string, using the companion object as its serializer. Top-level constants assemble date patterns
 * from shared pieces. The String extensions parse text in one of those patterns to epoch
 * milliseconds, returning 0 for empty or unparsable input, and countdownStringFromMillis turns a
 * remaining duration into display text.
 */
package org.dalnevio.commonpass

import java.text.DateFormat
import java.text.SimpleDateFormat
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.text.Regex
import org.dalnevio.commonpass.models.ValidUntilChronoUnit

/**
 * The STRING descriptor makes the JSON hold a bare string rather than an object.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable(with = Date.Companion::class)
@Suppress("UNUSED")
class Date(val date: java.util.Date) {
    /**
     * Milliseconds since the epoch, the same value fromMillis accepts.
     */
    fun toLongMillis(): Long {
        return date.time
    }

    companion object : KSerializer<Date> {
        /**
         * XXX writes the offset as "Z" or "+02:00". Formatting uses the JVM default time zone. Each
         * serialize and deserialize call gets its own instance, as SimpleDateFormat is not
         * thread-safe.
         */
        private val dateFormat: DateFormat get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX")

        fun fromMillis(millis: Long): Date {
            return Date(java.util.Date(millis))
        }

        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

        override fun serialize(encoder: Encoder, value: Date) {
            val encoded = dateFormat.format(value.date)
            encoder.encodeString(encoded)
        }

        /**
         * parse throws ParseException on text that does not match the pattern; the !! only covers
         * a null result.
         */
        override fun deserialize(decoder: Decoder): Date {
            val decoded = decoder.decodeString()
            return Date(dateFormat.parse(decoded)!!)
        }
    }
}

private const val ISO8601DateFormat = "yyyy-MM-dd"

private const val ISO8601TDelimiter = "'T'"

private const val ISO8601TimeFormat = "HH:mm:ss"

private const val ISO8601MicrosFormat = ".SSSSSS"

private const val ISO8601TimeZoneFormat = "XXX"

private const val ISO8601ZTimeZoneFormat = "X"

/**
 * A single X accepts "Z", "+02" or "+0200" but not "+02:00", which the XXX used by
 * ATTESTATION_DATETIME_FORMAT and TESTEVIDENCEDATEFORMAT expects.
 */
private const val PASSDATEFORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601MicrosFormat$ISO8601ZTimeZoneFormat"

const val ATTESTATION_DATETIME_FORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601MicrosFormat$ISO8601TimeZoneFormat"

/**
 * Same as PASSDATEFORMAT but without the six fraction digits; validUntil strings are parsed with
 * it.
 */
const val STANDARD_DATETIME_FORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601ZTimeZoneFormat"

private const val TESTEVIDENCEDATEFORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601TimeZoneFormat"

/**
 * 3,600,000 ms; the L suffix makes the product a Long.
 */
const val hourInMillis = 1000 * 60 * 60L

const val minutesInMillis = 1000 * 60L

/**
 * 86,400,000 ms.
 */
const val dayInMillis = 1000 * 60 * 60 * 24L

fun dateOfBirthStringToMillis(dateString: String): Long {
    return dateStringToMillis(dateString, ISO8601DateFormat)
}

fun String.passStringToMillis(): Long {
    return dateStringToMillis(this, PASSDATEFORMAT)
}

fun String.validUntilStringToMillis(): Long {
    return dateStringToMillis(this, STANDARD_DATETIME_FORMAT)
}

fun String.testEvidenceStringToMillis(): Long {
    return dateStringToMillis(this, TESTEVIDENCEDATEFORMAT)
}

/**
 * An empty string, or a null result from DateFormatHelper, both give 0, so callers cannot tell
 * "absent" from the epoch itself.
 */
private fun dateStringToMillis(dateString: String, format: String): Long {
    return dateString.takeIf { it.isNotEmpty() }?.let {
        DateFormatHelper(format).toLocalDate(it)?.toLongMillis()
    } ?: 0
}

fun countdownStringFromMillis(
    millisUntilFinished: Long,
    chronoUnit: ValidUntilChronoUnit
): String {
    // A negative remainder is clamped, so an expired pass shows "0h 0m 0s".
    val millisUntilFinishedCorrected = if (millisUntilFinished >= 0) {
        millisUntilFinished
    } else {
        0L
    }

    // Hours are the total hours, not the remainder after days: 90,061,000 ms gives 25 hours, 1
    // minute and 1 second.
    val hours = millisUntilFinishedCorrected / hourInMillis
    val minutes = millisUntilFinishedCorrected % hourInMillis / minutesInMillis
    val seconds = millisUntilFinishedCorrected % hourInMillis % minutesInMillis / 1000
    // DAYS adds a whole-day count in front, so 90,061,000 ms gives "1 (25h 1m 1s)"; this count
    // uses the unclamped input.
    return if (chronoUnit == ValidUntilChronoUnit.DAYS) {
        "${millisUntilFinished / dayInMillis} (${hours}h ${minutes}m ${seconds}s)"
    } else {
        "${hours}h ${minutes}m ${seconds}s"
    }
}

@Suppress("RegExpSimplifiable")
fun obfuscateDateString(dateString: String): String {
    // Replaces every ASCII digit with an asterisk and keeps the separators, so "12-34" becomes
    // "**-**".
    return dateString.replace(Regex("[0-9]"), "*")
}
