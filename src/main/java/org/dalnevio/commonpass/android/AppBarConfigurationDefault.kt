/*
 * No-argument function object that returns false every time it is invoked.
 */
package org.dalnevio.commonpass.android

object AppBarConfigurationDefault: () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
