/*
 * Serializable key for a data source: its uuid, its type, and a record type written as
 * record_type.
 */
package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DataSourceIdentifier(
    val uuid: String,
    val type: DataSourceType,
    @SerialName("record_type") val recordType: RecordType
)
