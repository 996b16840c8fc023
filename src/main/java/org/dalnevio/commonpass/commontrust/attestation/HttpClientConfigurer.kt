/*
 * Client setup block that registers DefaultRequestConfigurer through defaultRequest, so requests
 * from the configured client get its JSON, User-Agent and host defaults.
 */
package org.dalnevio.commonpass.commontrust.attestation

import io.ktor.client.HttpClientConfig
import io.ktor.client.features.defaultRequest

internal class HttpClientConfigurer(private val client: AppAttestationServiceClient) : (HttpClientConfig<*>) -> Unit {
    override fun invoke(config: HttpClientConfig<*>) {
        config.apply {
            defaultRequest(DefaultRequestConfigurer(client))
        }
    }
}
