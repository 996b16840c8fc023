/*
 * Four format lengths, turned into java.text.DateFormat constants by toDateFormatStyle.
 */
package org.dalnevio.commonpass

enum class DateTimeStyle {
    SHORT, MEDIUM, LONG, FULL
}
