/*
 * Forwards the shared AnalyticsHelper calls to the New Relic agent and hands each call's Boolean
 * result straight back to the caller.
 */
package org.dalnevio.commonpass.android

import com.newrelic.agent.android.NewRelic
import org.dalnevio.commonpass.AnalyticsHelper

class AnalyticsHelperImpl: AnalyticsHelper {

    override fun recordBreadcrumb(
        breadcrumbName: String, attributes: Map<String, Any>?
    ): Boolean {
        // A null attribute map reaches the agent as null through the safe call; otherwise the
        // agent gets a mutable copy, so the caller's map is left untouched.
        return NewRelic.recordBreadcrumb(breadcrumbName, attributes?.toMutableMap())
    }

    override fun recordHandledException(
        exceptionToHandle: Exception, exceptionAttributes: Map<String, Any>?
    ): Boolean {
        return NewRelic.recordHandledException(exceptionToHandle, exceptionAttributes?.toMutableMap())

    }

    override fun recordCustomEvent(
        eventType: String, eventName: String?, eventAttributes: Map<String, Any>?
    ): Boolean {
        return NewRelic.recordCustomEvent(eventType, eventName, eventAttributes?.toMutableMap())
    }
}
