/*
 * Declares the typed queries for the PassDetail table: two reads, an insert, and a delete keyed by
 * id. Each read comes in two forms, one yielding PassDetail and one generic form that builds each
 * row through a caller-supplied mapper. Because it is a Transacter, callers can group several of
 * these calls in one transaction.
 */
package org.dalnevio.commonpass.db

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.Transacter
import org.dalnevio.commonpass.models.ValidUntilChronoUnit

interface PassDetailQueries : Transacter {
    fun selectAllWithTypeOrder(): Query<PassDetail>

    /**
     * The mapper is called once per row with every column already decoded, validUntilChronoUnit
     * included as the enum. Its non-null result becomes the element of the Query.
     */
    fun <T : Any> selectAllWithTypeOrder(mapper: (
        id: String,
        policyShortCode: String?,
        passDescription: String?,
        userToken: String?,
        issuedOn: String?,
        issuedOnTimestamp: Long?,
        validUntil: String?,
        validUntilTimestamp: Long,
        validUntilChronoUnit: ValidUntilChronoUnit,
        policyId: String?,
        qrPayload: String?,
        passType: String,
        isSample: Boolean
    ) -> T): Query<T>

    fun selectAllOfType(passType: String): Query<PassDetail>

    fun <T : Any> selectAllOfType(passType: String, mapper: (
        id: String,
        policyShortCode: String?,
        passDescription: String?,
        userToken: String?,
        issuedOn: String?,
        issuedOnTimestamp: Long?,
        validUntil: String?,
        validUntilTimestamp: Long,
        validUntilChronoUnit: ValidUntilChronoUnit,
        policyId: String?,
        qrPayload: String?,
        passType: String,
        isSample: Boolean
    ) -> T): Query<T>

    /**
     * Takes every column in table order, with validUntilChronoUnit passed as the enum rather than
     * as its stored text.
     */
    fun insertPass(
        id: String,
        policyShortCode: String?,
        passDescription: String?,
        userToken: String?,
        issuedOn: String?,
        issuedOnTimestamp: Long?,
        validUntil: String?,
        validUntilTimestamp: Long,
        validUntilChronoUnit: ValidUntilChronoUnit,
        policyId: String?,
        qrPayload: String?,
        passType: String,
        isSample: Boolean
    )

    fun deletePass(id: String)
}
