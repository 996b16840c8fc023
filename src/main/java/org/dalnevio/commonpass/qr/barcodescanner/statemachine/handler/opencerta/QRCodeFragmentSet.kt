/*
 * Collects QR fragments that share one nonce into a map keyed by index, then reassembles them in
 * index order into one payload. Callers add fragments until isComplete is true, then call build.
 * build requires every index from zero up to be present and the first fragment to carry the set
 * header. It also requires the summed fragment sizes to equal the set header's length.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException

data class QRCodeFragmentSet(val header: QRCodeFragmentSetHeader, val fragments: List<QRCodeFragment>, val payload: ByteArray) {
    class Builder(val nonce: Int, val expectedFragmentCount: Int) {
        private var mFragmentMap: Map<Int, QRCodeFragment> = mapOf()

        fun addFragment(fragment: QRCodeFragment) {
            assert(fragment.header.nonce == nonce)
            assert(fragment.header.total == expectedFragmentCount)
            // A duplicate index replaces the earlier fragment, so size counts distinct indices.
            mFragmentMap += (fragment.header.index to fragment)
        }

        /**
         * Counts entries only, so an index outside 0 until expectedFragmentCount can make this
         * true while build still fails.
         */
        fun isComplete(): Boolean = mFragmentMap.size == expectedFragmentCount

        val size: Int
            get() = mFragmentMap.size

        @Throws(BarcodeScannerException.InvalidVerifiableCredential::class)
        fun build(): QRCodeFragmentSet {
            val firstFragment = mFragmentMap[0] ?: throw BarcodeScannerException.InvalidVerifiableCredential("Missing initial fragment")
            val setHeader = firstFragment.setHeader ?: throw BarcodeScannerException.InvalidVerifiableCredential("Missing fragment set header")
            val orderedFragments = (0..<expectedFragmentCount).map { index ->
                mFragmentMap[index] ?: throw BarcodeScannerException.InvalidVerifiableCredential("Missing fragment ${index}")
            }
            orderedFragments.forEach { fragment ->
                if (firstFragment.header.nonce != fragment.header.nonce) throw BarcodeScannerException.InvalidVerifiableCredential("Invalid Nonce")
            }

            val totalLength = orderedFragments.sumOf { it.payload.size }
            // Example: fragments of 100, 100 and 40 bytes need a set header length of 240.
            if (setHeader.length != totalLength) {
                throw BarcodeScannerException.InvalidVerifiableCredential("Invalid size")
            }

            var payload = byteArrayOf()

            orderedFragments.forEach { fragment ->
                payload += fragment.payload
            }

            return QRCodeFragmentSet(setHeader, orderedFragments, payload = payload)
        }

    }
}
