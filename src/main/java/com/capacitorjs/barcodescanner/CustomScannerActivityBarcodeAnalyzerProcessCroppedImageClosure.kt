/*
 * Turns the barcodes found in a cropped camera image into at most one raw value for the listener.
 * In red line mode it keeps only the barcodes that the analyzer's isBarcodeOnRedLine accepts,
 * given the cropped bitmap's height. Among those, it picks the one whose box centre is vertically
 * closest to the bitmap's middle. Otherwise it takes the first barcode. An empty list, or no
 * barcode on the line, makes no listener call.
 */
package com.capacitorjs.barcodescanner

import android.graphics.Bitmap
import android.util.Log
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Callback for cropped image analysis results
 * Filters barcodes based on red line scan mode
 */
internal class CustomScannerActivityBarcodeAnalyzerProcessCroppedImageClosure(
    private val activity: CustomScannerActivity,
    private val croppedBitmap: Bitmap,
    private val listener: (String) -> Unit,
    private val analyzer: CustomScannerActivity.BarcodeAnalyzer
) : (List<Barcode>) -> Unit {
    
    override fun invoke(barcodes: List<Barcode>) {
        Log.d("CustomScanner", "Cropped image: Detected ${barcodes.size} barcode(s)")
        
        // The mode is read on every call, so a change to activity.redLineScanMode takes effect
        // with the next result.
        if (activity.redLineScanMode) {
            // In red line mode, check which barcodes are on the red line
            if (barcodes.isNotEmpty()) {
                val validBarcodes = barcodes.filter { barcode ->
                    val isOnLine = analyzer.isBarcodeOnRedLine(barcode, croppedBitmap.height)
                    if (isOnLine) {
                        Log.d("CustomScanner", "✅ Barcode ON RED LINE: ${barcode.rawValue}")
                    } else {
                        Log.d("CustomScanner", "❌ Barcode NOT on red line: ${barcode.rawValue}")
                    }
                    isOnLine
                }
                
                // If multiple barcodes on red line, select closest to center
                if (validBarcodes.isNotEmpty()) {
                    // The line is taken at half the cropped height; a 400 px tall bitmap gives
                    // lineY 200.
                    val lineY = croppedBitmap.height / 2.0f
                    val closestBarcode = validBarcodes.minByOrNull { barcode ->
                        val box = barcode.boundingBox
                        // A barcode with no box ranks last; if every box is null, minByOrNull
                        // returns the first of them.
                        if (box == null) Float.MAX_VALUE else {
                            // A box with top 180 and bottom 240 has centre 210, so its distance to
                            // a lineY of 200 is 10.
                            val barcodeCenterY = (box.top + box.bottom) / 2.0f
                            Math.abs(barcodeCenterY - lineY)
                        }
                    }
                    
                    if (closestBarcode != null) {
                        Log.d("CustomScanner", "🎯 Selected best barcode: ${closestBarcode.rawValue}")
                        // A null rawValue is sent on as an empty string.
                        listener(closestBarcode.rawValue ?: "")
                    }
                }
            }
        } else {
            // Normal mode - just take the first barcode
            if (barcodes.isNotEmpty()) {
                // The first barcode in detector order is taken, with no position check.
                val barcode = barcodes.first()
                Log.d("CustomScanner", "✅ Barcode ACCEPTED (from cropped area): ${barcode.rawValue}")
                listener(barcode.rawValue ?: "")
            }
        }
    }
}
