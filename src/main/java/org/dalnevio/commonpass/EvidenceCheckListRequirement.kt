/*
 * Steps an evidence checklist may still need, ending in FULFILLED.
 */
package org.dalnevio.commonpass

enum class EvidenceCheckListRequirement {
    NEEDS_LAB,
    NEEDS_GATEWAY,
    NEEDS_AUTHORIZATION,
    NEEDS_HEALTH_RECORD,
    FULFILLED
}
