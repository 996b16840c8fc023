package org.dalnevio.commonpass.models

/**
 * A labelled data point that identifies a pass, together with the authority it comes from.
 */
data class PassIdentification(
        //The Label for the Data Point eg. `First Name`
        val label: String,
        //The Data Point eg. `John`
        val value: String,
        //The authority behind the identifier
        val authority: String
)
