// Stand-in for ML Kit's InputImage: ML Kit's decoder is native Android code that can't run on the JVM.
// It holds the upright luminance of the image, which the BarcodeScanner stand-in decodes with ZXing.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Color
import android.media.Image

class InputImage private constructor(
    internal val width: Int,
    internal val height: Int,
    internal val luminance: ByteArray
) {
    companion object {
        /** Reads the luminance of the image's first plane, row by row with its row stride. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val luminance = ByteArray(image.width * image.height)
            for (row in 0 until image.height) {
                buffer.position(row * plane.rowStride)
                buffer.get(luminance, row * image.width, image.width)
            }
            return upright(image.width, image.height, luminance, rotationDegrees)
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val luminance = ByteArray(pixels.size) { i ->
                val pixel = pixels[i]
                ((299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000).toByte()
            }
            return upright(bitmap.width, bitmap.height, luminance, rotationDegrees)
        }

        /** Turns the image clockwise by rotationDegrees, a multiple of 90. */
        private fun upright(width: Int, height: Int, luminance: ByteArray, rotationDegrees: Int): InputImage {
            var image = InputImage(width, height, luminance)
            // Any rotation is taken here, 45 giving no turn; ML Kit's InputImage accepts only 0,
            // 90, 180 and 270.
            repeat((rotationDegrees / 90).mod(4)) {
                val turned = ByteArray(luminance.size)
                for (y in 0 until image.height) {
                    for (x in 0 until image.width) {
                        turned[x * image.height + image.height - 1 - y] = image.luminance[y * image.width + x]
                    }
                }
                image = InputImage(image.height, image.width, turned)
            }
            return image
        }
    }
}
