/*
 * Helpers that classify evidence as vaccine or test and pick records, where the most recent is
 * chosen by comparing timestamps parsed to milliseconds.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

import org.dalnevio.commonpass.models.swagger.SupportingFacts
import org.dalnevio.commonpass.testEvidenceStringToMillis

/**
 * Only the exact type "covid19vaccination" counts as Vaccine; any other value is treated as Test.
 */
val Evidence.evidenceType get() = if (type == "covid19vaccination") EvidenceType.Vaccine else EvidenceType.Test

fun List<Evidence>.findMostRecentTest() = filter { it.evidenceType == EvidenceType.Test }.findMostRecentEvidence()

fun List<Evidence>.findVaccinations() = filter { it.evidenceType == EvidenceType.Vaccine }.sortedBy { it.timestamp }

/**
 * Returns null for an empty list, and on equal times keeps the earlier element because of the >=.
 */
fun List<Evidence>.findMostRecentEvidence() = reduceOrNull { a, b ->
    if (a.timestamp.testEvidenceStringToMillis() >= b.timestamp.testEvidenceStringToMillis()) a else b
}

fun List<Evidence>.findMostRecentSupportingFacts(): List<SupportingFacts> =
    findMostRecentEvidence()?.supportingFacts ?: emptyList()
