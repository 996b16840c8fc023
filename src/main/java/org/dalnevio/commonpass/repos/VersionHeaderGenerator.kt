/*
 * Supplies a version header string asynchronously; implementations may return null.
 */
package org.dalnevio.commonpass.repos

interface VersionHeaderGenerator {

    suspend fun versionHeader(): String?
}
