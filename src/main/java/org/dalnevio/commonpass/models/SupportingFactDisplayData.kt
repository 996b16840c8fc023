/*
 * Bundles a fact type, header and optional detail text for display.
 */
package org.dalnevio.commonpass.models

data class SupportingFactDisplayData(val type: FactType, val header: String, val detail: String?)
