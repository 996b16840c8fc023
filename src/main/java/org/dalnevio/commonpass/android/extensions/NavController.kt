/*
 * Wraps NavController.navigate in three overloads (by destination id, by id with NavOptions, and
 * by NavDirections) that catch the IllegalArgumentException navigate throws when the destination
 * or action cannot be reached from the current destination. Each caught error goes to the shared
 * logError helper when a log is given, so a bad navigation never ends the app.
 */
package org.dalnevio.commonpass.android.extensions

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import co.touchlab.kermit.Kermit

/**
 * Navigation errors become optional log entries instead of exceptions. With a null log they are
 * dropped silently.
 */
fun NavController.navigateSafely(
    @IdRes resId: Int,
    args: Bundle? = null,
    log: Kermit? = null,
) {
    try {
        this.navigate(resId, args)
    } catch (e: IllegalArgumentException) {
        log?.logError(e) { "Error inside navigateSafely:" }
    }
}

fun NavController.navigateSafely(
    @IdRes resId: Int,
    args: Bundle? = null,
    navOptions: NavOptions? = null,
    log: Kermit? = null,
) {
    try {
        this.navigate(resId, args, navOptions)
    } catch (e: IllegalArgumentException) {
        log?.logError(e) { "Error inside navigateSafely with navOptions:" }
    }
}

fun NavController.navigateSafely(
    directions: NavDirections,
    log: Kermit? = null,
) {
    try {
        // The cast selects the navigate overload that takes NavOptions.
        this.navigate(directions, null as NavOptions?)
    } catch (e: IllegalArgumentException) {
        log?.logError(e) { "Error inside navigateSafely with directions:" }
    }
}

/**
 * Shared by all three overloads, so every caught error is logged at error severity with the
 * exception attached.
 */
private fun Kermit.logError(
    throwable: Throwable,
    message: () -> String,
) {
    this.e(throwable = throwable, message = message)
}
