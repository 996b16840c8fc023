/*
 * Defines the closed set of failures the barcode scanner state machine throws. Because the class
 * is sealed, a when over it can be exhaustive, and toNotSatisfiedException depends on that.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine

sealed class BarcodeScannerException(
	message: String?,
	cause: Throwable? = null
): Exception(message, cause) {
	class HandlerNotFound(message: String?): BarcodeScannerException(message)

	class MultipleHandlersFound(message: String?): BarcodeScannerException(message)

	class InvalidState(message: String?): BarcodeScannerException(message)

	class AlreadyInProgress(message: String?): BarcodeScannerException(message)

	class InvalidHandler(message: String?): BarcodeScannerException(message)

	class InvalidVerifiableCredential(message: String?, cause: Throwable? = null): BarcodeScannerException(message, cause)

	/**
	 * Unlike InvalidVerifiableCredential, this type requires a cause, so the underlying fetch
	 * failure is always attached.
	 */
	class CannotFetchVC(message: String?, cause: Throwable): BarcodeScannerException(message, cause)

	class MalformedQRCode(message: String?): BarcodeScannerException(message)

}
