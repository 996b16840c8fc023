/*
 * Holds one row of the PassDetail table in memory. Each property matches a column created in
 * CommonPassDbImpl and is nullable exactly where that column allows NULL. The nested Adapter
 * carries the converter that stores validUntilChronoUnit as TEXT.
 */
package org.dalnevio.commonpass.db

import com.squareup.sqldelight.ColumnAdapter
import org.dalnevio.commonpass.models.ValidUntilChronoUnit

data class PassDetail (
    val id: String,                                          
    val policyShortCode: String?,                            
    val passDescription: String?,                            
    val userToken: String?,                                  
    val issuedOn: String?,                                   
    val issuedOnTimestamp: Long?,                            
    val validUntil: String?,                                 
    val validUntilTimestamp: Long,                           
    val validUntilChronoUnit: ValidUntilChronoUnit,          
    val policyId: String?,                                   
    val qrPayload: String?,                                  
    val passType: String,                                    
    val isSample: Boolean                                    
) {
    /**
     * trimMargin strips each line up to and including its leading bar and drops the blank first
     * and last lines, so the text starts with "PassDetail [" and ends with "]".
     */
    override fun toString(): String = """
  |PassDetail [
  |  id: $id
  |  policyShortCode: $policyShortCode
  |  passDescription: $passDescription
  |  userToken: $userToken
  |  issuedOn: $issuedOn
  |  issuedOnTimestamp: $issuedOnTimestamp
  |  validUntil: $validUntil
  |  validUntilTimestamp: $validUntilTimestamp
  |  validUntilChronoUnit: $validUntilChronoUnit
  |  policyId: $policyId
  |  qrPayload: $qrPayload
  |  passType: $passType
  |  isSample: $isSample
  |]
  """.trimMargin()
    /**
     * Given to the database factory, which keeps it so that stored text can be turned into
     * ValidUntilChronoUnit and back.
     */
    class Adapter(
        public val validUntilChronoUnitAdapter: ColumnAdapter<ValidUntilChronoUnit, String>
    )
}
