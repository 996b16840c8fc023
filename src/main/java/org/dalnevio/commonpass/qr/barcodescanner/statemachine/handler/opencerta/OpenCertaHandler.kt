/*
 * Recognises multi-part QR scans in a binary fragment format, groups their fragments by nonce into
 * one set, and turns a finished set into a JSON-backed credential. canHandleBarcode only peeks at
 * the 5-byte fragment header. handleBarcode parses the whole fragment and either starts a
 * QRCodeFragmentSet.Builder or feeds the one carried by the incoming InProgress state, so the same
 * builder object passes from state to state. Once the builder reports completeness,
 * getVerifiableCredential decompresses the set payload with the algorithm named in the set header,
 * decodes it as UTF-8 and parses it as a JSON object.
 */
package org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.opencerta

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.dalnevio.commonpass.CompressionHelper
import org.dalnevio.commonpass.qr.barcodescanner.ScannedBarcode
import org.dalnevio.commonpass.qr.barcodescanner.VerifiableCredential
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerException
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.BarcodeScannerState
import org.dalnevio.commonpass.qr.barcodescanner.statemachine.handler.ScannedBarcodeHandler

class OpenCertaHandler: ScannedBarcodeHandler {

    companion object {
        private val TAG = OpenCertaHandler::class.simpleName

        /**
         * canHandleBarcode accepts only version 1 headers.
         */
        private val supportedOpenCertaQRCodeVersions = setOf(1)
        /**
         * A series that claims more than 8 fragments is rejected by canHandleBarcode.
         */
        private val maxOpenCertaQRSeriesSize = 8

        /**
         * Fragment header layout: byte 0 is the version, bytes 1-2 are a big-endian nonce, byte 3
         * is the total fragment count and byte 4 is this fragment's index.
         */
        private const val HEADER_VERSION_INDEX = 0
        private const val HEADER_NONCE_UPPER_INDEX = 1
        private const val HEADER_NONCE_LOWER_INDEX = 2
        private const val HEADER_TOTAL_INDEX = 3
        private const val HEADER_INDEX_INDEX = 4

        /**
         * The byte is sign-extended to Int before masking, so masking with 0xFF yields 0..255; for
         * example, byte -1 becomes 255.
         */
        infix fun Byte.and(that: Int) = this.toInt().and(that)

        // Builds a big-endian int from two bytes placed in the low 16 bits
        fun getIntFromBytes(upperByte: Byte = 0, lowerByte: Byte): Int {
            // The two bytes go into positions 2 and 3 of a zero-filled 4-byte buffer. For example,
            // upper 0x01 and lower 0xFF give 0x000001FF, which is 511. Single-byte fields keep the
            // default upper byte of 0.
            val buf = ByteArray(Int.SIZE_BYTES)
            buf.indices.forEach { i ->
                buf[i] = when (i) {
                    2 -> upperByte
                    3 -> lowerByte
                    else -> 0
                }
            }
            return convertByteArrayToIntArray(buf).first()
        }

        /**
         * Reads each 4-byte group as a big-endian int; any trailing bytes beyond a multiple of 4
         * are ignored.
         */
        private fun convertByteArrayToIntArray(buf: ByteArray): IntArray {
            val intArraySize = buf.size / 4
            val result = IntArray(intArraySize)
            for (i in 0 until intArraySize) {
                // Masking each byte stops a negative byte from setting the higher bits of the
                // result.
                result[i] = (buf[4 * i + 3] and 0xFF) or
                        ((buf[4 * i + 2] and 0xFF) shl 8) or
                        ((buf[4 * i + 1] and 0xFF) shl 16) or
                        ((buf[4 * i + 0] and 0xFF) shl 24)
            }
            return result
        }

        /**
         * Indexing throws if the data is shorter than 5 bytes; canHandleBarcode depends on
         * catching that.
         */
        private fun extractHeader(barcodeData: ByteArray): QRCodeFragmentHeader {
            val version = getIntFromBytes(lowerByte = barcodeData[HEADER_VERSION_INDEX])
            val nonce = getIntFromBytes(barcodeData[HEADER_NONCE_UPPER_INDEX], barcodeData[HEADER_NONCE_LOWER_INDEX])
            val total = getIntFromBytes(lowerByte = barcodeData[HEADER_TOTAL_INDEX])
            val index = getIntFromBytes(lowerByte = barcodeData[HEADER_INDEX_INDEX])

            return QRCodeFragmentHeader(version = version, nonce = nonce, total = total, index = index)
        }

        /**
         * The set header spans bytes 5-8: a big-endian length in bytes 5-6, the content type in
         * byte 7 and the compression code in byte 8.
         */
        private fun extractSetHeader(barcodeData: ByteArray): QRCodeFragmentSetHeader {
            val length = getIntFromBytes(barcodeData[5], barcodeData[6])
            val contentType = getIntFromBytes(lowerByte = barcodeData[7])
            val compressionAlgorithmCode = getIntFromBytes(lowerByte = barcodeData[8])
            val compressionAlgorithm = OpenCertaCompressionAlgorithm.fromCode(compressionAlgorithmCode)
                ?: throw BarcodeScannerException.InvalidVerifiableCredential("Invalid Compression Format")

            return QRCodeFragmentSetHeader(length = length, contentType = contentType, compressionAlgorithm = compressionAlgorithm)
        }

        private fun convertBarcodeToQRCodeFragment(barcodeData: ByteArray): QRCodeFragment {
            // The first fragment carries a 4-byte set header after the 5-byte fragment header
            val header = extractHeader(barcodeData)
            val setHeader = if (header.index == 0) extractSetHeader(barcodeData) else null
            // When index 0 data is exactly 9 bytes long, the range 9..8 is empty, so the payload
            // is an empty array rather than an error.
            val payload = if (header.index == 0) barcodeData.sliceArray(9..barcodeData.lastIndex) else barcodeData.sliceArray(5..barcodeData.lastIndex)

            return QRCodeFragment(
                header = header,
                setHeader = setHeader,
                payload = payload
            )
        }

        private fun decompressPayload(compressed: ByteArray, compressionAlgorithm: OpenCertaCompressionAlgorithm): ByteArray {
            // TODO: implement compression algorithms
            return when (compressionAlgorithm) {
                // IDENTITY passes the bytes through unchanged, and BROTLI delegates to
                // CompressionHelper.
                OpenCertaCompressionAlgorithm.IDENTITY -> compressed
                OpenCertaCompressionAlgorithm.BROTLI -> CompressionHelper.decompressBrotli(compressed)
                else -> TODO("Add decompression for $compressionAlgorithm")
            }
        }
    }

    override fun canHandleBarcode(barcode: ScannedBarcode): Boolean {
        return if (barcode is ScannedBarcode.Data) {
            try {
                val header = extractHeader(barcode.bytes)
                // All three checks must pass. For example, version 1 with total 3 and index 2 is
                // accepted, while index 3 with total 3 is out of range. Any exception from short
                // data means the barcode is not handled.
                header.version in supportedOpenCertaQRCodeVersions && header.total <= maxOpenCertaQRSeriesSize && header.index < header.total
            } catch (e: Throwable) {
                false
            }
        } else {
            false
        }
    }

    override fun handleBarcode(barcode: ScannedBarcode, state: BarcodeScannerState): BarcodeScannerState {
        // Early error handling
        if (barcode !is ScannedBarcode.Data) throw BarcodeScannerException.InvalidHandler("$TAG cannot handle barcode type")
        val fragment = convertBarcodeToQRCodeFragment(barcode.bytes)
        // The fragment is parsed before this check, so malformed data fails with a parse error
        // even in the Completed state.
        if (state is BarcodeScannerState.Completed) throw BarcodeScannerException.InvalidState("Cannot handle barcode in completed state")

        // Mutate existing QRCode builders or create new one from the current fragment data
        val builder = if (state is BarcodeScannerState.InProgress) {
            if (state.progress is OpenCertaProgress) {
                // A fragment joins the current set only when its nonce matches. A fragment from a
                // different series raises AlreadyInProgress instead of replacing the current scan.
                if (state.progress.builder.nonce == fragment.header.nonce) {
                    state.progress.builder
                } else {
                    throw BarcodeScannerException.AlreadyInProgress("There's already an OpenCerta scan in progress")
                }
            } else {
                // The progress belongs to another handler's scan.
                throw BarcodeScannerException.AlreadyInProgress("There's already another scan in progress")
            }
        } else {
            // In any other state, a new builder is sized from this fragment's total; the fragment
            // may have any index, not only 0.
            QRCodeFragmentSet.Builder(
                fragment.header.nonce,
                fragment.header.total
            )
        }
        builder.addFragment(fragment)

        // Each call returns a fresh state object that wraps the same builder.
        return if (builder.isComplete()) {
            BarcodeScannerState.Completed(
                OpenCertaCompletedPayload(
                    fragmentSet = builder.build()
                )
            )
        } else {
            BarcodeScannerState.InProgress(
                progress = OpenCertaProgress(
                    builder = builder
                )
            )
        }
    }

    override fun canHandleCompletedState(state: BarcodeScannerState.Completed): Boolean {
        return state.payload is OpenCertaCompletedPayload
    }

    override suspend fun getVerifiableCredential(state: BarcodeScannerState.Completed): VerifiableCredential {
        // Re-checks the payload type so that state.payload smart-casts to
        // OpenCertaCompletedPayload.
        return if (state.payload is OpenCertaCompletedPayload) {
            val payloadJSONString = decompressPayload(
                compressed = state.payload.fragmentSet.payload,
                compressionAlgorithm = state.payload.fragmentSet.header.compressionAlgorithm
            ).decodeToString()
            // Throws a serialization exception if the decoded text is not a JSON object.
            val jsonObject: JsonObject = Json.decodeFromString(JsonObject.serializer(), payloadJSONString)
            OpenCertaVerifiableCredential(jsonObject)
        } else {
            throw BarcodeScannerException.InvalidState("Expecting completed state payload to be OpenCertaCompletedPayload. This should already be checked, so this should not happen")
        }
    }
}
