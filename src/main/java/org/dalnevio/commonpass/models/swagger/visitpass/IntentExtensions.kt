/*
 * Shortcuts that read fields from the intent's already decoded template.
 */
package org.dalnevio.commonpass.models.swagger.visitpass

val Intent.invitationCode get() = intentTemplate.invitationCode

val Intent.expectingVaccineRecord get() = intentTemplate.expectingVaccination
