/*
 * Supplies new state machines that all share one fixed list of five handler instances created with
 * the factory.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine

import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCard.SMARTHealthCardHandler
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.SMARTHealthCardVC.SMARTHealthCardVCHandler
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.ScannedBarcodeHandler
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.affinidi.AffinidiHandler
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.hkhc.HKHCHandler
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta.OpenCertaHandler

class BarcodeScannerStateMachineFactory {
	/**
	 * Each machine keeps its own state but uses these same handler instances. List order does not
	 * decide routing, because a machine requires exactly one handler to match.
	 */
	private val handlers = listOf<ScannedBarcodeHandler>(
		OpenCertaHandler(),
		AffinidiHandler(),
		SMARTHealthCardHandler(),
		SMARTHealthCardVCHandler(),
		HKHCHandler()
	)

	fun createStateMachine(): BarcodeScannerStateMachine {
		return BarcodeScannerStateMachine(handlers)
	}
}
