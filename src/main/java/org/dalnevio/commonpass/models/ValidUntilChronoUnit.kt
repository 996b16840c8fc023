/*
 * Lists two time units, days and hours, with no attached values.
 */
package org.dalnevio.commonpass.models

enum class ValidUntilChronoUnit {
    DAYS, HOURS
}
