package org.dalnevio.commonpass.commontrust.models

import kotlinx.serialization.Serializable

/**
 * How a lab's data source hands over records: as verifiable credentials, or directly.
 */
@Serializable
enum class DataSourceType {
    VC_ISSUER, CH_DIRECT
}
