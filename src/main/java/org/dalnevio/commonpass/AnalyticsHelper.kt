/*
 * Declares the analytics contract: breadcrumbs, custom events and handled exceptions, each with
 * optional attributes and a Boolean result.
 */
package org.dalnevio.commonpass

interface AnalyticsHelper {
    fun recordBreadcrumb(breadcrumbName: String, attributes: Map<String,Any>? = null): Boolean
    fun recordCustomEvent(eventType: String, eventName: String? = null, eventAttributes: Map<String, Any>? = null): Boolean
    fun recordHandledException(exceptionToHandle: Exception, exceptionAttributes: Map<String, Any>? = null): Boolean
}
