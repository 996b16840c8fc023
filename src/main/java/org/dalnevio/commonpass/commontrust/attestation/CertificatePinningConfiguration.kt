/*
 * Maps host patterns to lists of pinned public key hashes in "sha256/" base64 form. The private
 * constructor means instances come only from keyHashesForHosts. That method looks each host up
 * against the private Hosts constants and builds its list from the private KeyHashes constants.
 * commonTrustAllEnvironments is built once, when the companion initializes, for all three
 * environment hosts.
 */
package org.dalnevio.commonpass.commontrust.attestation

class CertificatePinningConfiguration private constructor(val hostToKeys: Map<String, List<String>>) {

    companion object {
        /**
         * This is the config for all generic hosts in each environment.
         *
         * It includes the public key hashes of each wildcard domain for the
         * generic hosts, as well as all the hashes for the Amazon Root and Intermediate CAs.
         */
        val commonTrustAllEnvironments = keyHashesForHosts(
            listOf(
                Hosts.commonHealthDev,
                Hosts.commonHealthTest,
                Hosts.commonHealthProd,
            )
        )

        /**
         * Every recognized host gets seven hashes in a fixed order: its own wildcard hash, the
         * five root CA hashes, then the one intermediate CA hash. Any other host throws, so one
         * bad entry fails the whole call and no partial map is returned.
         */
        fun keyHashesForHosts(hosts: List<String>): CertificatePinningConfiguration {
            // distinct is case-sensitive while the match lowercases, so "*.DEV.service.example"
            // and "*.dev.service.example" both survive and become two keys with the same seven
            // hashes.
            val hostToKeyHashes = hosts.distinct().map { host ->
                val keys = when (host.lowercase()) {
                    Hosts.commonHealthDev -> listOf(KeyHashes.commonHealthDevWildcardPubKeyHash) + KeyHashes.amazonRootCAKeyHashes + KeyHashes.amazonIntermediateCAKeyHashes
                    Hosts.commonHealthTest -> listOf(KeyHashes.commonHealthTestWildcardPubKeyHash) + KeyHashes.amazonRootCAKeyHashes + KeyHashes.amazonIntermediateCAKeyHashes
                    Hosts.commonHealthProd -> listOf(KeyHashes.commonHealthProdWildcardPubKeyHash) + KeyHashes.amazonRootCAKeyHashes + KeyHashes.amazonIntermediateCAKeyHashes
                    else -> throw Exception("Unrecognized host")
                }
                // The map key keeps the caller's casing, not the lowercased form used for
                // matching.
                host to keys
            }.toMap()
            return CertificatePinningConfiguration(hostToKeyHashes)
        }
    }


    private class Hosts {
        companion object {
            const val commonHealthTest = "*.test.service.example"
            const val commonHealthProd = "*.prod.service.example"
            const val commonHealthDev = "*.dev.service.example"
        }
    }

    private class KeyHashes {
        companion object {
            // Wildcard public key hashes for the environment domains
            const val commonHealthTestWildcardPubKeyHash = "sha256/THJ5nFYTqbzJNzF7v4fvNwaDClS87uBsdwShvSrNyQA="
            const val commonHealthProdWildcardPubKeyHash = "sha256/zeb+fqFH4vQvbO3V6RT/P3yuFgnhwiKipiP/HOO7AdE="
            const val commonHealthDevWildcardPubKeyHash = "sha256/sPIKb9cm5h5BQhx6N68v87qM2HeH3j0wOUKzsgfRzR0="

            val amazonRootCAKeyHashes = listOf(
                "sha256/++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI=",
                "sha256/f0KW/FtqTjs108NpYj42SrGvOB2PpxIVM8nWxjPqJGE=",
                "sha256/NqvDJlas/GRcYbcWE8S/IceH9cq77kg0jVhZeAPXq8k=",
                "sha256/9+ze1cZgR9KO1kZrVDxA4HQ6voHRCSVNz4RdTCx4U8U=",
                "sha256/KwccWaCgrnaw6tsrrSO61FgLacNgG2MMLq8GE6+oP5I=",
            )

            val amazonIntermediateCAKeyHashes = listOf(
                "sha256/JSMzqOOrtyOT1kmau6zKhgT676hGgczD5VMdRMyJZFA=",
            )
        }
    }
}
