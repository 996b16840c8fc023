/*
 * Defines fixed strings for supporting facts as top-level compile-time constants, with display
 * labels first and then type names.
 */
package org.dalnevio.commonpass.models.swagger

const val SUPPORT_FACT_OCCURANCE_DATE = "Occurrence Date"
const val SUPPORTING_FACT_TEST_TYPE = "Test Type"
const val SUPPORTING_FACT_TEST_DATE = "Test Date"
const val SUPPORTING_FACT_NAME = "Name"
const val SUPPORTING_FACT_AUTHORITY = "Authority"
const val SUPPORTING_FACT_RESULT = "Result"
const val SUPPORTING_FACT_ADDRESS = "Address"
const val SUPPORTING_FACT_DATE_OF_BIRTH = "Date of Birth"
const val SUPPORTING_FACT_ADMINISTRATION_METHOD = "Sample Collection Method"
const val SUPPORTING_FACT_VACCINE_PROVIDER = "Vaccine Trade Name"
const val SUPPORTING_FACT_VACCINE_LOT = "Vaccine Lot"

/**
 * These are type names rather than labels; the first is lowercase and hyphenated, while the other
 * two are capitalized.
 */
const val SUPPORTING_FACT_TYPE_ID_NUMBER = "id-number"
const val SUPPORTING_FACT_TYPE_LAB = "Lab"
const val SUPPORTING_FACT_TYPE_LOCATION = "Location"
