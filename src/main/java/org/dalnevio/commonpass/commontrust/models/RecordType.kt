package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.Serializable

/**
 * The kind of record a data source holds.
 */
@Serializable
enum class RecordType {
    VACCINE, TEST
}
