/*
 * Represents an operation's state as success with data, an error with an optional cause, in
 * progress, or none.
 */
package org.dalnevio.commonpass.models

sealed class CPResult<out T : Any> {

    data class Success<out T : Any>(val data: T) : CPResult<T>()
    data class Error(val exception: Throwable? = null) : CPResult<Nothing>()
    object InProgress : CPResult<Nothing>()
    object None : CPResult<Nothing>()


    /**
     * Both accessors cast and yield null for every other state.
     */
    val successData get() = (this as? Success<T>)?.data
    val errorException get() = (this as? Error)?.exception
}
