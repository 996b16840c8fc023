/*
 * Turns epoch milliseconds into text for display, always in US English. localDateTimeFromMillis
 * first fixes the wall-clock time in a zone (the system zone unless one is passed), then
 * stringToLocalTime applies one of four fixed formatters. The public helpers differ only in which
 * formatter they pick and in how they get the millis: validUntil chooses by its flags, and the
 * test-evidence and date-of-birth helpers first convert their input string to millis.
 * toDateFormatStyle maps DateTimeStyle to java.text.DateFormat constants.
 */
package org.dalnevio.commonpass

import java.text.DateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.TextStyle
import java.time.temporal.ChronoField.AMPM_OF_DAY
import java.time.temporal.ChronoField.CLOCK_HOUR_OF_AMPM
import java.time.temporal.ChronoField.DAY_OF_MONTH
import java.time.temporal.ChronoField.MINUTE_OF_HOUR
import java.time.temporal.ChronoField.MONTH_OF_YEAR
import java.time.temporal.ChronoField.YEAR
import java.util.Locale

/**
 * Example: "Mar 5, 2021, 3:07 PM" plus a short zone name. A LocalDateTime holds no zone, so the
 * name comes from withZone, set to the zone the time is shown in.
 */
private val dateTimeFormatterWithZone: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendText(MONTH_OF_YEAR, TextStyle.SHORT)
    .appendLiteral(' ')
    .appendValue(DAY_OF_MONTH)
    .appendLiteral(", ")
    .appendValue(YEAR)
    .appendLiteral(", ")
    .appendValue(CLOCK_HOUR_OF_AMPM)
    .appendLiteral(":")
    .appendValue(MINUTE_OF_HOUR, 2)
    .appendLiteral(' ')
    .appendText(AMPM_OF_DAY, TextStyle.FULL)
    .appendLiteral(' ')
    .appendZoneText(TextStyle.SHORT_STANDALONE)
    .toFormatter(Locale.US).withZone(ZoneId.systemDefault())



/**
 * Month, day and 12-hour time, with no year and no zone; validUntilTimestampFromMillis uses it
 * when neither flag is set.
 */
private val dayTimeFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendText(MONTH_OF_YEAR, TextStyle.SHORT)
    .appendLiteral(' ')
    .appendValue(DAY_OF_MONTH)
    .appendLiteral(", ")
    .appendValue(CLOCK_HOUR_OF_AMPM)
    .appendLiteral(":")
    .appendValue(MINUTE_OF_HOUR, 2)
    .appendText(AMPM_OF_DAY, TextStyle.FULL)
    .toFormatter(Locale.US)

/**
 * Example: "Mar 5, 2021 3:07 PM", with no comma after the year, unlike the zoned formatter above.
 */
private val fullDateTimeFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendText(MONTH_OF_YEAR, TextStyle.SHORT)
    .appendLiteral(' ')
    .appendValue(DAY_OF_MONTH)
    .appendLiteral(", ")
    .appendValue(YEAR)
    .appendLiteral(' ')
    .appendValue(CLOCK_HOUR_OF_AMPM)
    .appendLiteral(":")
    .appendValue(MINUTE_OF_HOUR, 2)
    .appendLiteral(' ')
    .appendText(AMPM_OF_DAY, TextStyle.FULL)
    .toFormatter(Locale.US)

/**
 * Date only, with the full month name, e.g. "March 5, 2021"; the time of day is dropped.
 */
private val dateFormatter: DateTimeFormatter = DateTimeFormatterBuilder()
    .appendText(MONTH_OF_YEAR, TextStyle.FULL)
    .appendLiteral(' ')
    .appendValue(DAY_OF_MONTH)
    .appendLiteral(", ")
    .appendValue(YEAR)
    .toFormatter(Locale.US)

/**
 * Formats the wall-clock time in zoneId, so the same millis can print a different day or hour in
 * another zone.
 */
private fun stringToLocalTime(
    dateTimeFormatter: DateTimeFormatter,
    millis: Long,
    zoneId: ZoneId = ZoneId.systemDefault()
): String =
    dateTimeFormatter.format(localDateTimeFromMillis(millis, zoneId))

/**
 * Example: 0 millis in UTC gives 1970-01-01T00:00, and in UTC+2 gives 02:00 on the same day.
 */
fun localDateTimeFromMillis(millis: Long, zoneId: ZoneId = ZoneId.systemDefault()): LocalDateTime =
    Instant.ofEpochMilli(millis).atZone(zoneId).toLocalDateTime()

/**
 * The when covers every enum value, so adding a DateTimeStyle fails to compile until it is mapped
 * here.
 */
internal fun DateTimeStyle.toDateFormatStyle(): Int = when (this) {
    DateTimeStyle.SHORT -> DateFormat.SHORT
    DateTimeStyle.MEDIUM -> DateFormat.MEDIUM
    DateTimeStyle.LONG -> DateFormat.LONG
    DateTimeStyle.FULL -> DateFormat.FULL
}

/**
 * useDays is checked first, so it wins over includeYear; e.g. useDays=true with includeYear=false
 * still prints "March 5, 2021".
 */
fun validUntilTimestampFromMillis(
    useDays: Boolean,
    includeYear: Boolean,
    dateTimeMillis: Long,
    zoneId: ZoneId = ZoneId.systemDefault()
): String =
    stringToLocalTime(
        when {
            useDays -> dateFormatter
            includeYear -> fullDateTimeFormatter
            else -> dayTimeFormatter
        },
        dateTimeMillis,
        zoneId
    )


fun testEvidenceStringFromString(
    dateTimeString: String,
    zoneId: ZoneId = ZoneId.systemDefault()
): String =
    testEvidenceStringFromMillis(
        dateTimeString.testEvidenceStringToMillis(),
        zoneId
    )

/**
 * withZone(zoneId) replaces the system-zone default on the shared formatter, so the printed zone
 * name matches the zone used for the conversion.
 */
fun testEvidenceStringFromMillis(
    dateTimeInMillis: Long,
    zoneId: ZoneId = ZoneId.systemDefault()
): String =
    stringToLocalTime(dateTimeFormatterWithZone.withZone(zoneId), dateTimeInMillis, zoneId)



/**
 * Only the date is printed, but zoneId still decides which day a time near midnight falls on.
 */
fun dateOfBirthFromString(
    dateTimeString: String,
    zoneId: ZoneId = ZoneId.systemDefault()
): String {
    return stringToLocalTime(
        dateFormatter,
        dateOfBirthStringToMillis(dateTimeString),
        zoneId
    )
}
