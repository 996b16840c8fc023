/*
 * Thrown for an unparseable date; it extends Throwable, so catch (e: Exception) misses it.
 */
package org.dalnevio.commonpass

class DateParseException(message: String, cause: Throwable?) : Throwable(message, cause)
