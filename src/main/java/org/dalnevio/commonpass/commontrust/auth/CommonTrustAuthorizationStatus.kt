/*
 * Two-valued authorization state: either authorized or requiring a new authorization.
 */
package org.dalnevio.commonpass.commontrust.auth

enum class CommonTrustAuthorizationStatus {
    Authorized,
    NeedsAuthorization,
}
