/*
 * Routes Kermit logs into crash reporting: each message becomes a "severity: (tag) message"
 * breadcrumb, throwables go to notify, and verbose calls pass through only when logVerbose is set.
 */
package org.dalnevio.commonpass

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

class CrashLogger(
    private val logVerbose: Boolean,
    private val leaveBreadcrumb: (String) -> Unit,
    private val notify: (Throwable) -> Unit
) : co.touchlab.kermit.Logger() {
    override fun log(severity: Severity, message: String, tag: String, throwable: Throwable?) {
        leaveBreadcrumb("$severity: ($tag) $message")
        if (throwable != null) notify(throwable)
    }

    override fun v(message: String, tag: String, throwable: Throwable?) {
        if (logVerbose) super.v(message,tag,throwable)
    }
}
