package org.dalnevio.commonpass.commontrust.auth

sealed class CommonTrustAuthorizationException(s: String) : Exception(s){
    /**
     * The only subtype. The thrower supplies the message text.
     */
    class NeedsAuth(s: String) : CommonTrustAuthorizationException(s)
}
