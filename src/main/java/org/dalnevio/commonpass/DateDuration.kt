/*
 * Measures the gap between two instants after turning each into a system-zone wall-clock time;
 * results are truncated to whole hours or days and are negative when the end comes before the
 * start.
 */
package org.dalnevio.commonpass

import java.time.Duration

class DateDuration(startDateInMillis: Long, endDateInMillis: Long) {
    private val duration = Duration.between(
        localDateTimeFromMillis(startDateInMillis),
        localDateTimeFromMillis(endDateInMillis)
    )

    fun hoursBetweenDates(): Int {
        return duration.toHours().toInt()
    }

    fun daysBetweenDates(): Int {
        return duration.toDays().toInt()
    }
}
