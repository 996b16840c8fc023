/*
 * Derives display values for a pass from its PassDetail and the supporting facts attached to its
 * evidence. Facts are found by comparing a fact's label or type, ignoring case, against fixed
 * strings. Most getters read only the first evidence pair, so facts on later evidence are not seen
 * there. Only vaccineDoses walks every pair. A missing fact usually gives an empty string, though
 * a few getters return null instead.
 */
package org.dalnevio.commonpass.models

import org.dalnevio.commonpass.db.EvidenceDetail
import org.dalnevio.commonpass.db.EvidenceSupportingFacts
import org.dalnevio.commonpass.db.PassDetail
import java.util.Locale
import org.dalnevio.commonpass.cpPassUrl
import org.dalnevio.commonpass.testEvidenceStringToMillis

/**
 * Container that has the PassDetail and a list of evidence details,
 * each paired with its supporting facts.
 */
data class PassInfoContainer(val passDetail: PassDetail,
                             val evidenceSupportingFactsPairList: List<Pair<EvidenceDetail, List<EvidenceSupportingFacts>>>){

    /**
     * Returns the first pair in list order, or null when the list is empty, which sends every
     * single-fact lookup below to its empty or null fallback.
     */
    val anyEvidenceSupportingFactPair: Pair<EvidenceDetail, List<EvidenceSupportingFacts>>?
    get() {
        return evidenceSupportingFactsPairList.firstOrNull()
    }
}

val PassInfoContainer.passDescription: String
    get() {
        return this.passDetail.passDescription.orEmpty()
    }

val PassInfoContainer.name: String
    get() {
        return this.anyEvidenceSupportingFactPair?.second?.find { it.label.equals("Name", ignoreCase = true) }?.value.orEmpty()
    }

val PassInfoContainer.dateOfBirth: String?
    get() {
        // Returns null rather than an empty string when there is no pair or no matching fact,
        // unlike name.
        val supportingFacts = this.anyEvidenceSupportingFactPair?.second ?: return null
        return supportingFacts.find { it.label.equals("Date of Birth", ignoreCase = true) }?.value
    }

val PassInfoContainer.number: String
    get() {
        // Matches on the fact's type, not its label.
        return this.anyEvidenceSupportingFactPair?.second?.find { it.type.equals("id-number", ignoreCase = true) }?.value.orEmpty()
    }

val PassInfoContainer.facility: String
    get() {
        // Returns the label of the Location fact, while facilityAddress returns the value of that
        // same fact.
        return this.anyEvidenceSupportingFactPair?.second?.find { it.type.equals("Location", ignoreCase = true) }?.label.orEmpty()
    }

val PassInfoContainer.facilityAddress: String
    get() {
        return this.anyEvidenceSupportingFactPair?.second?.find { it.type.equals("Location", ignoreCase = true) }?.value.orEmpty()
    }

val PassInfoContainer.testType: String
    get() {
        return this.anyEvidenceSupportingFactPair?.second?.find { it.label.equals("Test Type", ignoreCase = true) }?.value.orEmpty()
    }

val PassInfoContainer.vaccineType: String
    get() {
        return this.anyEvidenceSupportingFactPair?.second?.find { it.label.equals("Vaccine Trade Name", ignoreCase = true) }?.value.orEmpty()
    }

val PassInfoContainer.identification: PassIdentification?
    get() {
        val info = this.anyEvidenceSupportingFactPair?.second?.find { it.type.equals("id-number", ignoreCase = true) } ?: return null
        // Requires a non-blank label and value for the id fact, while the authority may be missing
        // and then becomes an empty string.
        if (info.label.isNullOrBlank() || info.value.isNullOrBlank()) return null
        val issuer = this.anyEvidenceSupportingFactPair?.second?.find { it.label.equals("Authority", ignoreCase = true) }?.value.orEmpty()
        return PassIdentification(info.label, info.value, issuer)
    }

fun PassInfoContainer.administrationMethod(prefix: String): String? {
    val method = this.anyEvidenceSupportingFactPair?.second?.find {
        it.label.equals(
            "Sample Collection Method",
            ignoreCase = true
        )
    }?.value
    // For example, prefix "By" and method "Nasal Swab" give "By nasal swab", lowercased with the
    // device's default locale.
    return if (method.isNullOrBlank()) null else "$prefix ${method.lowercase(Locale.getDefault())}"
}

val PassInfoContainer.testTimeMillis: Long
    get() {
        // Parses the Test Date fact, which is an empty string when that fact is absent.
        return this.originalTestDate.testEvidenceStringToMillis()
    }

val PassInfoContainer.originalTestDate: String
    get() {
        return this.anyEvidenceSupportingFactPair?.second?.find { it.label.equals("Test Date", ignoreCase = true) }?.value.orEmpty()
    }

// Truncated to whole seconds
val PassInfoContainer.issuedOnMillis: Long
    get() {
        // For example, 1700000001234 becomes 1700000001000, and a null timestamp gives 0.
        return (this.passDetail.issuedOnTimestamp ?: 0L).let { it - (it % 1000) }
    }

val PassInfoContainer.qrCodeString: String
    get() {
        // Uses the stored payload when present, otherwise joins cpPassUrl, "verifications/" and
        // the pass id with no separator added.
        return this.passDetail.qrPayload ?: "${cpPassUrl}verifications/${this.passDetail.id}"
    }

val PassInfoContainer.usingDays: Boolean
    get() {
        return (this.passDetail.validUntilChronoUnit == ValidUntilChronoUnit.DAYS)
    }

val PassInfoContainer.vaccineDoses: List<VaccinationDose>
    get() {
        // Keeps only pairs whose evidence type equals "covid19vaccination" exactly, with case
        // counted, unlike the fact lookups. A missing name becomes an empty string, and a missing
        // date is parsed from an empty string. Doses are sorted by ascending date.
        return this.evidenceSupportingFactsPairList.filter { it.first.type == "covid19vaccination" }.map {
            VaccinationDose(
                it.second.find { it.label.equals("Vaccine Trade Name", ignoreCase = true) }?.value ?: "",
                (it.second.find { it.label.equals("Occurrence Date", ignoreCase = true) }?.value
                    ?: "").testEvidenceStringToMillis()
            )
        }.sortedBy { it.date }
    }
