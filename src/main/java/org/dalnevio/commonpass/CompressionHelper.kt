/*
 * Stateless helpers: one inflates Brotli bytes fully into memory, the other reads a JWT's nonce
 * claim, returning null on parse failure or missing claim.
 */
package org.dalnevio.commonpass

import com.auth0.android.jwt.JWT

import org.brotli.dec.BrotliInputStream

object CompressionHelper {
    fun decompressBrotli(compressedBytes: ByteArray) : ByteArray {
        return BrotliInputStream(compressedBytes.inputStream()).readBytes()
    }

    fun getNonceFromJWT(nonceJwt: String) : String? {
        val jwt: JWT? = try {
            JWT(nonceJwt)
        } catch (e: Exception) {
            null
        }
        return jwt?.getClaim("nonce")?.asString()
    }

}
