/*
 * Serializable fact with a value and type; the label may be omitted and then takes its default.
 */
package org.dalnevio.commonpass.models.swagger

import kotlinx.serialization.Serializable

@Serializable
data class SupportingFacts(
    val label: String = "",
    val value: String,
    val type: String)
