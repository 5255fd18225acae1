// Stand-in for ML Kit's barcode scanning client: ML Kit's decoder is native Android code that
// can't run on the JVM, so this one decodes with ZXing, in every format ZXing reads.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.google.zxing.multi.qrcode.QRCodeMultiReader

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner()
}

class BarcodeScannerOptions private constructor() {
    class Builder {
        /**
         * The formats are ignored here, so every format ZXing reads is decoded; ML Kit's builder
         * limits scanning to the formats given.
         */
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder = this

        fun build(): BarcodeScannerOptions = BarcodeScannerOptions()
    }
}

class BarcodeScanner internal constructor() {
    private val qrHints = mapOf(DecodeHintType.TRY_HARDER to true)
    private val otherHints = qrHints + (DecodeHintType.POSSIBLE_FORMATS to BarcodeFormat.values().filter { it != BarcodeFormat.QR_CODE })

    /** Finds every barcode anywhere in the image; the task is complete, and its listeners run on the main looper. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val source = PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
        val bitmap = BinaryBitmap(HybridBinarizer(source))
        val results = decode { QRCodeMultiReader().decodeMultiple(bitmap, qrHints) } +
            decode { GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(bitmap, otherHints) }
        return Tasks.forResult(results.map { result ->
            val points = result.resultPoints.filterNotNull()
            Barcode(result.text, Rect(
                points.minOf { it.x }.toInt(), points.minOf { it.y }.toInt(),
                points.maxOf { it.x }.toInt(), points.maxOf { it.y }.toInt()
            ))
        })
    }

    private fun decode(reader: () -> Array<Result>): List<Result> =
        try { reader().toList() } catch (e: NotFoundException) { emptyList() }

    /** Nothing is held open. */
    fun close() {}
}
