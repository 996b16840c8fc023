/*
 * Pairs each pass kind with an integer; unknown integers give null, unknown names throw.
 */
package org.dalnevio.commonpass.models

enum class PassType(val index: Int) {
    FLIGHT(0), TEST(1), VACCINE(2);

    companion object {
        fun getByValue(index: Int): PassType? {
            return values().find { it.index == index }
        }

        fun toPassType(string: String) = valueOf(string)
    }
}
