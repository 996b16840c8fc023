/*
 * Turns a verification request payload into a JSON string through toJSON.
 */
package org.dalnevio.commonpass.qr.barcodescanner

interface VerificationRequestPayload {
    fun toJSON(): String
}
