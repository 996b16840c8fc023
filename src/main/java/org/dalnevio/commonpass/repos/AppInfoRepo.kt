/*
 * Decides whether this build needs an update by matching its codename against a comma-separated
 * list of accepted versions from the header generator. The answer and the fetch time are saved in
 * shared settings and act as a cache.
 */
package org.dalnevio.commonpass.repos

import co.touchlab.kermit.Kermit
import org.dalnevio.commonpass.SharedSettingsHelper
import org.dalnevio.commonpass.currentTimeMillis

class AppInfoRepo(
    private val versionHeaderGenerator: VersionHeaderGenerator,
    private val sharedSettingsHelper: SharedSettingsHelper,
    private val versionCodename: String,
    private val log: Kermit
) {
    suspend fun needsNewVersion(): Boolean{
        log.d{"needsNewVersion call - App Version: $versionCodename"}
        val lastCallTime = currentTimeMillis() - sharedSettingsHelper.needsNewVersionServerLastCall
        log.d{"needsNewVersion call - lastCallTime: $lastCallTime"}
        // The server answer is cached for 15 minutes
        return if (lastCallTime > 60*15*1000){
            val versionStrings = versionHeaderGenerator.versionHeader()
            log.d{"needsNewVersion call - checking network versionStrings: $versionStrings"}
            if (versionStrings != null  && versionStrings.trim().isNotEmpty()){
                val verArray = versionStrings.toLowerCase().split(",")
                // Each entry must match exactly, ignoring case. For example, "beta,Gamma" with
                // codename "gamma" gives false. Entries are not trimmed, so "beta, gamma" gives
                // true.
                val res = !verArray.contains(versionCodename.toLowerCase())
                sharedSettingsHelper.needsNewVersionServerResponse = res
                sharedSettingsHelper.needsNewVersionServerLastCall = currentTimeMillis()
                res
            }else{
                sharedSettingsHelper.needsNewVersionServerResponse
            }
        }else{
            sharedSettingsHelper.needsNewVersionServerResponse
        }
    }
}
