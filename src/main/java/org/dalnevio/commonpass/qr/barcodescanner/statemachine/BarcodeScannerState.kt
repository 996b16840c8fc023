/*
 * Models the scanner lifecycle: Initial, InProgress with a scanned and total count, Completed with
 * a payload defined by a handler, or Error.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine

sealed class BarcodeScannerState {
	object Initial: BarcodeScannerState()

	interface Progress {
		val scannedCount: Int
		val totalCount: Int
	}

	data class InProgress(val progress: Progress): BarcodeScannerState()

	interface CompletedPayload

	data class Completed(
		val payload: CompletedPayload
	): BarcodeScannerState()

	object Error: BarcodeScannerState()
}
