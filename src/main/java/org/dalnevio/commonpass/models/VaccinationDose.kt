/*
 * Pairs a vaccination dose name with its date as a Long.
 */
package org.dalnevio.commonpass.models

data class VaccinationDose(val name: String, val date: Long)
