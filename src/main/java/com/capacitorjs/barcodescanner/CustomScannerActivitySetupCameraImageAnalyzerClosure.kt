package com.capacitorjs.barcodescanner

import android.app.Activity
import android.content.Intent

/**
 * Callback for handling scan result
 * Prevents multiple returns and sends result back to caller
 */
class CustomScannerActivitySetupCameraImageAnalyzerClosure(
    private val activity: CustomScannerActivity
) : (String) -> Unit {
    
    override fun invoke(barcode: String) {
        // Only the first call sets the result and finishes; later barcodes, from any frame after
        // it, are dropped.
        if (!activity.hasScannedBarcode) {
            activity.hasScannedBarcode = true
            val resultIntent = Intent().apply {
                putExtra("ScanResult", barcode)
            }
            activity.setResult(Activity.RESULT_OK, resultIntent)
            activity.finish()
        }
    }
}
