package org.dalnevio.commonpass.models

import org.dalnevio.commonpass.db.EvidenceDetail
import org.dalnevio.commonpass.db.EvidenceSupportingFacts
import org.dalnevio.commonpass.db.PassDetail

/**
 * Container that has the PassDetail and a list of evidence details,
 * each paired with its supporting facts.
 */
data class PassInfoContainer(val passDetail: PassDetail,
                             val evidenceSupportingFactsPairList: List<Pair<EvidenceDetail, List<EvidenceSupportingFacts>>>){

    /**
     * Recomputed on each read rather than stored.
     */
    val anyEvidenceSupportingFactPair: Pair<EvidenceDetail, List<EvidenceSupportingFacts>>?
    get() {
        // An empty list gives null; otherwise the first pair in list order is returned.
        return evidenceSupportingFactsPairList.firstOrNull()
    }
}
