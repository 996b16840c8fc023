/*
 * Serializable wrapper holding one requirement type string.
 */
package org.dalnevio.commonpass.models.swagger

import kotlinx.serialization.Serializable

@Serializable
data class Requirement(
    val type: String
    )
