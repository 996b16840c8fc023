/*
 * Root of this module's errors; the only subtype is a configuration error.
 */
package org.dalnevio.commonpass.commontrust

sealed class CommonTrustException(
    message: String
) : Exception(message) {

    class InvalidConfiguration(message: String) : CommonTrustException(message)
}
