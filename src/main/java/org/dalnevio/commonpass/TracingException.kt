/*
 * An exception that carries only a message, with no cause attached.
 */
package org.dalnevio.commonpass

class TracingException(message: String) : Exception(message)
