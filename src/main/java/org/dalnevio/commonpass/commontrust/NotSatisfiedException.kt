/*
 * Gives failures one exception type, where each carries a string code along with its message.
 * Fixed subclasses cover connection, evidence and QR problems. ServerResult wraps an error object
 * from the server, and SomethingWentWrong holds unknown failures along with the raw response body.
 * The companion converts a Ktor ClientRequestException. It takes the text after "Text: " in the
 * exception message and parses it, first as a list of errors and then as a single wrapped error.
 * It then checks the first code against SomethingWentWrongCodes to choose the subclass.
 */
package org.dalnevio.commonpass.commontrust

import io.ktor.client.features.ClientRequestException
import org.dalnevio.commonpass.models.ClientRequestErrorMessage
import org.dalnevio.commonpass.models.ClientRequestErrorResult

/**
 * The code is fixed per subclass from NotSatisfiedCodes, except in two cases: ServerResult takes
 * the server's code, and SomethingWentWrong defaults to UNKNOWN_ERROR but accepts any code.
 */
sealed class NotSatisfiedException(val code: String, message: String?) : Exception(message) {

    class ServerResult(val error: ClientRequestErrorResult, message: String) :
        NotSatisfiedException(error.code, message)

    class CouldntConnect(message: String?) :
        NotSatisfiedException(NotSatisfiedCodes.COULDNT_CONNECT.code, message)

    /**
     * jsonString keeps the raw response body, and only this subclass carries it.
     */
    class SomethingWentWrong(
        message: String?,
        val jsonString: String? = null,
        code: String = NotSatisfiedCodes.UNKNOWN_ERROR.code
    ) : NotSatisfiedException(code, message)

    class IssueGettingEvidence(message: String?) :
        NotSatisfiedException(NotSatisfiedCodes.ISSUE_GETTING_EVIDENCE.code, message)

    class QRCodeNotRecognized(message: String?) :
        NotSatisfiedException(NotSatisfiedCodes.QR_NOT_RECOGNIZED.code, message)

    class QRCodeNotSupported(message: String?) :
        NotSatisfiedException(NotSatisfiedCodes.QR_NOT_SUPPORTED.code, message)

    companion object {

        @Suppress("unused")
        enum class NotSatisfiedCodes(val code: String) {
            ISSUE_GETTING_EVIDENCE("2101"),
            COULDNT_CONNECT("2401"),
            NO_NEW_VACCINATION_RECORDS("2404"),
            UNKNOWN_ERROR("2403"),
            QR_NOT_RECOGNIZED("2504"),
            QR_NOT_SUPPORTED("2508"),
            NO_EXPECTED_EVIDENCE("2703")
        }

        /**
         * A server code found in this table becomes SomethingWentWrong, named after the entry,
         * instead of ServerResult. For example, "2507" yields the message
         * "CALL_TO_VALIDATE_FAILED" with code "2507".
         */
        enum class SomethingWentWrongCodes(val code: String) {
            UNKNOWN_ERROR("2403"),
            CALL_TO_VALIDATE_FAILED("2507"),
            NO_VALID_RECORD_TYPES("2701"),
            NO_ASSEMBLER_REGISTERED("2702")
        }

        fun fromClientRequestException(
            e: ClientRequestException,
            jsonBody: String
        ): Exception {
            // Only the exception message is parsed; jsonBody is passed along unparsed for
            // SomethingWentWrong results.
            return fromMessage(e.message, jsonBody) ?: e
        }

        private fun fromMessage(message: String, jsonBody: String): NotSatisfiedException? {
            val jsonFromMessage = try {
                // substringAfter returns the whole message when "Text: " is absent. The drop calls
                // then strip one character from each end, such as quotes around the body.
                message.substringAfter("Text: ").drop(1).dropLast(
                    1
                )
            } catch (e: Exception) {
                return SomethingWentWrong(
                    message,
                    jsonBody
                )
            }
            try {
                // first() throws on an empty list, so an empty array also falls through to the
                // single-error parse below.
                val result = ClientRequestErrorResult.createListFromJson(jsonFromMessage)
                return SomethingWentWrongCodes.values()
                    .firstOrNull { it.code == result.first().code }?.let { somethingWrong ->
                        SomethingWentWrong(
                            somethingWrong.name,
                            jsonBody,
                            result.first().code
                        )
                    }
                    ?: ServerResult(result.first(), message)
            } catch (e: Exception) {
                try {
                    // This is the fallback shape, where the error sits under a message field.
                    val result = ClientRequestErrorMessage.createFromJson(jsonFromMessage)
                    return SomethingWentWrongCodes.values()
                        .firstOrNull { it.code == result.message.code }?.let { somethingWrong ->
                            SomethingWentWrong(
                                somethingWrong.name,
                                jsonBody,
                                result.message.code
                            )
                        }
                        ?: ServerResult(result.message, message)
                } catch (e: Exception) {
                    // If neither parse succeeds, the result is SomethingWentWrong with the
                    // UNKNOWN_ERROR code.
                    return SomethingWentWrong(
                        message,
                        jsonBody
                    )
                }
            }
        }

    }
}
