/*
 * A sealed family of exceptions for lab-authorization failures, so a when over its four subclasses
 * can be exhaustive without an else branch.
 */
package org.dalnevio.commonpass

sealed class LabAuthorizationException(message: String): Exception(message) {
    class LabFetchException(message: String): LabAuthorizationException(message)
    class GatewayFetchException(message: String): LabAuthorizationException(message)
    class AuthorizationException(message: String): LabAuthorizationException(message)
    class HealthRecordException(message: String): LabAuthorizationException(message)
}
