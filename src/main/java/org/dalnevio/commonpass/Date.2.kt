package org.dalnevio.commonpass

import kotlin.text.Regex

import org.dalnevio.commonpass.models.ValidUntilChronoUnit

private const val ISO8601DateFormat = "yyyy-MM-dd"

private const val ISO8601TDelimiter = "'T'"

private const val ISO8601TimeFormat = "HH:mm:ss"

private const val ISO8601MicrosFormat = ".SSSSSS"

private const val ISO8601TimeZoneFormat = "XXX"

private const val ISO8601ZTimeZoneFormat = "X"

/**
 * X accepts a "Z" suffix; XXX matches offsets written as +hh:mm.
 */
private const val PASSDATEFORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601MicrosFormat$ISO8601ZTimeZoneFormat"

const val ATTESTATION_DATETIME_FORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601MicrosFormat$ISO8601TimeZoneFormat"

const val STANDARD_DATETIME_FORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601ZTimeZoneFormat"

private const val TESTEVIDENCEDATEFORMAT =
    "$ISO8601DateFormat$ISO8601TDelimiter$ISO8601TimeFormat$ISO8601TimeZoneFormat"

/**
 * The trailing L makes each product Long: 3,600,000, 60,000 and 86,400,000.
 */
const val hourInMillis = 1000 * 60 * 60L

const val minutesInMillis = 1000 * 60L

const val dayInMillis = 1000 * 60 * 60 * 24L

fun dateOfBirthStringToMillis(dateString: String): Long {
    return dateStringToMillis(dateString, ISO8601DateFormat)
}

fun passStringToMillis(dateString: String): Long {
    return dateStringToMillis(dateString, PASSDATEFORMAT)
}

fun validUntilStringToMillis(dateString: String): Long {
    return dateStringToMillis(dateString, STANDARD_DATETIME_FORMAT)
}

fun testEvidenceStringToMillis(dateString: String): Long {
    return dateStringToMillis(dateString, TESTEVIDENCEDATEFORMAT)
}

/**
 * An empty string yields 0, the epoch, instead of an error; other bad input throws
 * DateParseException.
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
    // Negative remaining time shows as zero rather than as negative parts.
    val millisUntilFinishedCorrected = if (millisUntilFinished >= 0) {
        millisUntilFinished
    } else {
        0L
    }

    // Hours are not capped at 24: 90,061,000 ms gives "25h 1m 1s", or "1 (25h 1m 1s)" with DAYS.
    val hours = millisUntilFinishedCorrected / (1000 * 60 * 60)
    val minutes = millisUntilFinishedCorrected % (1000 * 60 * 60) / (1000 * 60)
    val seconds = millisUntilFinishedCorrected % (1000 * 60 * 60) % (1000 * 60) / (1000)
    return if (chronoUnit == ValidUntilChronoUnit.DAYS) {
        "${millisUntilFinished / (1000 * 60 * 60 * 24)} (${hours}h ${minutes}m ${seconds}s)"
    } else {
        "${hours}h ${minutes}m ${seconds}s"
    }
}

@Suppress("RegExpSimplifiable")
fun obfuscateDateString(dateString: String): String {
    // Keeps the shape visible: "2021-03-05" becomes "****-**-**".
    return dateString.replace(Regex("[0-9]"), "*")
}
