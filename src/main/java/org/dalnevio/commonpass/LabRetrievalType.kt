/*
 * Four lab retrieval modes, from NONE through VC and DIRECT to ALL.
 */
package org.dalnevio.commonpass

enum class LabRetrievalType {
    NONE,
    VC,
    DIRECT,
    ALL
}
