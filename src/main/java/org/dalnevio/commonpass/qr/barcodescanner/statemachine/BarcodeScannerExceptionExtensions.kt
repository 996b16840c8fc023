
/*
 * Maps each scanner failure to one of three NotSatisfiedException categories and passes the
 * original message through unchanged.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine

import org.dalnevio.commonpass.commontrust.NotSatisfiedException

fun BarcodeScannerException.toNotSatisfiedException(): Exception {
	// This when covers every subclass of the sealed class and has no else branch. Adding a new
	// subclass therefore fails compilation until it is mapped here.
	return when(this) {
			is BarcodeScannerException.HandlerNotFound,
			is BarcodeScannerException.InvalidHandler,
			is BarcodeScannerException.MultipleHandlersFound -> {
				NotSatisfiedException.QRCodeNotSupported(message)
			}
			is BarcodeScannerException.InvalidVerifiableCredential,
			is BarcodeScannerException.MalformedQRCode,
			is BarcodeScannerException.CannotFetchVC -> {
				NotSatisfiedException.QRCodeNotRecognized(message)
			}
			is BarcodeScannerException.InvalidState,
			is BarcodeScannerException.AlreadyInProgress -> {
				NotSatisfiedException.SomethingWentWrong(message, null)
			}
		}
}
