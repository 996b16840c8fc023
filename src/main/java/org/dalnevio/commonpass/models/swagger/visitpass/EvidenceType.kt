/*
 * The two evidence kinds; Evidence.evidenceType assigns every non-vaccination record to Test.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

enum class EvidenceType {
    Vaccine, Test
}
