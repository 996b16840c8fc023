/*
 * Per-fragment header; the set builder matches nonce and total and orders by index.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

data class QRCodeFragmentHeader(
    val version: Int,
    val nonce: Int,
    val index: Int,
    val total: Int,
)
