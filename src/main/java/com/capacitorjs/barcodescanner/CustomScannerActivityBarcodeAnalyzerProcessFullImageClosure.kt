/*
 * Sends only the raw value of the first barcode found in a full camera image to the listener, or
 * an empty string if that value is null. An empty list makes no call.
 */
package com.capacitorjs.barcodescanner

import android.util.Log
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Callback for full image analysis results
 */
class CustomScannerActivityBarcodeAnalyzerProcessFullImageClosure(
    private val listener: (String) -> Unit
) : (List<Barcode>) -> Unit {
    
    override fun invoke(barcodes: List<Barcode>) {
        Log.d("CustomScanner", "Full image: Detected ${barcodes.size} barcode(s)")
        for (barcode in barcodes) {
            Log.d("CustomScanner", "✅ Barcode ACCEPTED: ${barcode.rawValue}")
            listener(barcode.rawValue ?: "")
            break // Only process first barcode
        }
    }
}
