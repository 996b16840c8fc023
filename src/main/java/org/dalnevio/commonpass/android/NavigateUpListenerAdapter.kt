/*
 * Every navigate-up request returns what the wrapped function returns; with
 * AppBarConfigurationDefault that is always false.
 */
package org.dalnevio.commonpass.android

import androidx.navigation.ui.AppBarConfiguration

/** Adapts a Kotlin function to AppBarConfiguration.OnNavigateUpListener */
class NavigateUpListenerAdapter(private val function: () -> Boolean): AppBarConfiguration.OnNavigateUpListener {
    override fun onNavigateUp(): Boolean {
        return function()
    }

}
