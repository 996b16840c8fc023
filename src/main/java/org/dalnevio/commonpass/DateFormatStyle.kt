/*
 * Builds one US-locale java.text.DateFormat from optional date and time styles: time only when
 * dateStyle is null, with DEFAULT if both are null; date only when timeStyle is null; otherwise
 * both.
 */
package org.dalnevio.commonpass

import java.text.DateFormat
import java.util.Locale

class DateFormatStyle(dateStyle: DateTimeStyle?, timeStyle: DateTimeStyle?) {

    private val dateFormatterLocal: DateFormat = when {
        dateStyle == null -> DateFormat.getTimeInstance(
            timeStyle?.toDateFormatStyle() ?: DateFormat.DEFAULT, Locale.US
        )
        timeStyle == null -> DateFormat.getDateInstance(
            dateStyle.toDateFormatStyle(), Locale.US
        )
        else -> DateFormat.getDateTimeInstance(
            dateStyle.toDateFormatStyle(), timeStyle.toDateFormatStyle(), Locale.US
        )
    }


    fun toLocalString(d: Date): String = dateFormatterLocal.format(d.date)
}
