/*
 * Categories that tag each supporting-fact display entry.
 */
package org.dalnevio.commonpass.models

enum class FactType {
    Location, User, Lab, Time, VaccineShot, Test
}
