/*
 * Maps the one-byte compression code from a fragment set header to an algorithm.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

enum class OpenCertaCompressionAlgorithm(val code: Int) {
    IDENTITY(0x00),
    DEFLATE(0x01),
    GZIP(0x02),
    BZIP2(0x03),
    BROTLI(0x04),
    BWTC(0x05),
    LPZ3(0x06);

    companion object {
        /**
         * Returns null for any unmatched code, such as 0x07; extractSetHeader turns that null into
         * an exception.
         */
        fun fromCode(code: Int): OpenCertaCompressionAlgorithm? {
            return values().find { it.code == code }
        }
    }
}
