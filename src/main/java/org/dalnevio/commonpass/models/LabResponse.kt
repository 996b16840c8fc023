/*
 * Wraps a serializable list of labs, the body of a labs response.
 */
package org.dalnevio.commonpass.models

import kotlinx.serialization.Serializable
import org.dalnevio.commonpass.commontrust.models.Lab

@Serializable
data class LabResponse (
    val labs: List<Lab>
)
