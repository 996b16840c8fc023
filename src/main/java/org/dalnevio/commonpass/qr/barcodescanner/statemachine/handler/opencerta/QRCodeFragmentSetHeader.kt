/*
 * Set header; build compares length against the summed fragment payload sizes.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

data class QRCodeFragmentSetHeader(
    val length: Int,
    val contentType: Int,
    val compressionAlgorithm: OpenCertaCompressionAlgorithm
)
