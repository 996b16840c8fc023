/*
 * Wraps an evidence result as a throwable that carries its resultMessage.
 */
package org.dalnevio.commonpass.models

class CHDSErrorException(error: EvidenceResultData): Throwable(error.resultMessage) {
}
