/*
 * Holds the current scan state and routes each scanned barcode to exactly one handler from the
 * injected list, and that handler computes the next state from the barcode and the current state.
 * Callers use handleBarcode repeatedly until isCompleted is true, then call
 * getVerifiableCredential, which asks the single handler that accepts the completed state to build
 * the credential.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine

import co.touchlab.kermit.Kermit
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.ScannedBarcodeHandler

class BarcodeScannerStateMachine (
	private val scannedBarcodeHandlers: List<ScannedBarcodeHandler>
) {
	/**
	 * Starts as Initial and is replaced only by a handler's result. Only Completed blocks further
	 * scans, so a returned Error state still allows scanning again.
	 */
	private var state: BarcodeScannerState = BarcodeScannerState.Initial

	@Throws(BarcodeScannerException::class)
	fun handleBarcode(barcode: ScannedBarcode, log: Kermit): BarcodeScannerState {
		if(state is BarcodeScannerState.Completed) {
			throw BarcodeScannerException.InvalidState("Cannot scan in the completed state")
		}

		// Every handler is asked, not just the first match, so a barcode that two handlers accept
		// is reported instead of being routed silently.
		val handlers = scannedBarcodeHandlers.fold(mutableListOf<ScannedBarcodeHandler>()) { acc, handler ->
			if(handler.canHandleBarcode(barcode)) {
				acc.add(handler)
			}
			acc
		}
		log.i{"Found ${handlers.size} handlers for this barcode"}

		if(handlers.size == 0) {
			throw BarcodeScannerException.HandlerNotFound("Handler not found for barcode type ${barcode::class.simpleName}")
		}

		if(handlers.size > 1) {
			throw BarcodeScannerException.MultipleHandlersFound("More than one handler found for barcode type ${barcode::class.simpleName}")
		}

		// If the handler throws, the assignment never runs and state keeps its previous value.
		state = handlers.first().handleBarcode(barcode, state)
		return state
	}

	fun isCompleted(): Boolean {
		return state is BarcodeScannerState.Completed
	}

	@Throws(BarcodeScannerException::class, CancellationException::class, IOException::class)
	suspend fun getVerifiableCredential(): VerifiableCredential {
		val currentState = state
		if(currentState !is BarcodeScannerState.Completed) {
			throw BarcodeScannerException.InvalidState("Not in the Completed State")
		}

		val handlers = scannedBarcodeHandlers.fold(mutableListOf<ScannedBarcodeHandler>()) { acc, handler ->
			if(handler.canHandleCompletedState(currentState)) {
				acc.add(handler)
			}
			acc
		}

		if(handlers.size == 0) {
			throw BarcodeScannerException.HandlerNotFound("Handler not found")
		}

		if(handlers.size > 1) {
			throw BarcodeScannerException.MultipleHandlersFound("More than one handler found")
		}

		return handlers.first().getVerifiableCredential(currentState)
	}
}
