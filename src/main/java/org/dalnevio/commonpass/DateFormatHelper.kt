package org.dalnevio.commonpass

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DateFormatHelper(format: String) {

    private val dateFormatterLocal = object : ThreadLocal<DateFormat>() {
        override fun initialValue(): DateFormat {
            return SimpleDateFormat(format, Locale.US).apply {
                timeZone = TimeZone.getDefault()
            }
        }
    }
    fun toLocalDate(s: String): Date? = dateFormatterLocal.get()?.let { dateFormat ->
        try {
            // A null result from parse yields null instead of a Date.
            dateFormat.parse(s)?.let {
                Date(it)
            }
        } catch (e: ParseException) {
            throw DateParseException("Error Parsing Date ${obfuscateDateString(s)}", e.cause)
        }
    }
}
