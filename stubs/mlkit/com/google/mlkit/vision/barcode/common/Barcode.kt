// Stand-in for ML Kit's Barcode: ML Kit's decoder is native Android code that can't run on the JVM.
// A barcode that the BarcodeScanner stand-in found, with its text and the box around it.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?) {
    companion object {
        const val FORMAT_ALL_FORMATS = 0xFFFF
    }
}
