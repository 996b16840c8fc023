/*
 * Signals that the user must authorize again; NeedsAuth carries a caller-supplied message.
 */
package org.dalnevio.commonpass.commontrust.auth

sealed class CommonTrustAuthorizationException(message: String) : Exception(message){
    class NeedsAuth(message: String) : CommonTrustAuthorizationException(message)
}
