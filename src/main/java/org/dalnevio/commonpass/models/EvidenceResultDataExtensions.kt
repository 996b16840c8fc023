
/*
 * Builds the ordered list of display entries for confirming an EvidenceResultData. The user entry
 * comes first, from the most recent supporting facts. Then, when forVax is set, one entry follows
 * for each named vaccine shot; otherwise test and location entries follow, taken from the most
 * recent test. Facts are found by label or by type, ignoring case. Timestamps are shown as local
 * strings with a medium date and a short time.
 */
package org.dalnevio.commonpass.models

import org.dalnevio.commonpass.Date
import org.dalnevio.commonpass.DateFormatStyle
import org.dalnevio.commonpass.DateTimeStyle
import org.dalnevio.commonpass.testEvidenceStringToMillis
import org.dalnevio.commonpass.models.swagger.SupportingFacts
import org.dalnevio.commonpass.models.swagger.visitpass.Evidence
import org.dalnevio.commonpass.models.swagger.visitpass.findMostRecentSupportingFacts
import org.dalnevio.commonpass.models.swagger.visitpass.findMostRecentTest
import org.dalnevio.commonpass.models.swagger.visitpass.findVaccinations

/**
 * An entry is added only when its required facts are present, so the returned list can be empty.
 */
fun EvidenceResultData.getFactsForConfirmation(): List<SupportingFactDisplayData> {
    val outputItems = mutableListOf<SupportingFactDisplayData>()

    this.let {
        it.evidence.findMostRecentSupportingFacts().run {
            // Only the Name label is required here; if the id-number fact is missing, the entry's
            // second value is null.
            getSupportingFactByLabel("Name")?.value?.let { name ->
                val userDisplayData = SupportingFactDisplayData(
                    FactType.User,
                    name,
                    getSupportingFactByType("id-number")?.value
                )
                outputItems.add(userDisplayData)
            }
        }

        if (it.forVax) {
            val vaccineDisplayData = it.evidence.findVaccinations().mapIndexed { index, vaccineShot ->

                val shotNumber = index + 1
                val name =
                    vaccineShot.getSupportingFactByLabel("Vaccine Trade Name")?.value
                val lot =
                    vaccineShot.getSupportingFactByLabel("Vaccine Lot")?.value
                val date =
                    vaccineShot.getSupportingFactByLabel("Occurrence Date")?.value?.toLocalDate()
                val location =
                    vaccineShot.getSupportingFactByType("Location")?.label

                // only add the shot if it has a vaccine trade name
                name?.let { shotName ->
                    SupportingFactDisplayData(
                        FactType.VaccineShot,
                        "$shotName #$shotNumber",
                        listOfNotNull(lot, date, location).joinToString("\n")
                    )
                }

            }.filterNotNull()

            outputItems.addAll(vaccineDisplayData)

        } else {

            it.evidence.findMostRecentTest()?.run {
                getSupportingFactByLabel("Test Type")?.value?.let { testType ->

                    // Test Date must be present
                    val testDate = getSupportingFactByLabel("Test Date")?.value?.toLocalDate()
                    // A missing result is left out.
                    val result = getSupportingFactByLabel("Result")?.value

                    if (testDate != null) {
                        val testFacts = SupportingFactDisplayData(
                            FactType.Test, testType, "${result?.let { "$it " } ?: ""}\n$testDate"
                        )
                        outputItems.add(testFacts)
                    } // if test date is null, we do not add the test facts

                }

                // location must come as a pair
                getSupportingFactByType("Location")?.label?.let { location ->
                    getSupportingFactByType("Location")?.value?.let { id ->
                        val testLoc = SupportingFactDisplayData(
                            FactType.Location, location, id
                        )
                        outputItems.add(testLoc)
                    }
                }

            }

        }
    }

    return outputItems.toList()

}

private fun String.toLocalDate(): String {
    val dateString = this

    val formatter = DateFormatStyle(DateTimeStyle.MEDIUM, DateTimeStyle.SHORT)
    val date = Date.fromMillis(dateString.testEvidenceStringToMillis())

    return formatter.toLocalString(date)
}

/**
 * When several labels match, the first one wins.
 */
private fun List<SupportingFacts>.getSupportingFactByLabel(label: String): SupportingFacts? {
    return this.find {
        label.equals(it.label, ignoreCase = true)
    }
}

private fun List<SupportingFacts>.getSupportingFactByType(type: String): SupportingFacts? {
    return this.find {
        type.equals(it.type, ignoreCase = true)
    }
}

private fun Evidence.getSupportingFactByLabel(label: String): SupportingFacts? =
    this.supportingFacts.getSupportingFactByLabel(label)

private fun Evidence.getSupportingFactByType(type: String): SupportingFacts? =
    this.supportingFacts.getSupportingFactByType(type)
