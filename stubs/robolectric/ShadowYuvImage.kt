// Stand-in for the native JPEG encoder behind YuvImage.compressToJpeg, which Robolectric lacks:
// turns the NV21 data in the rectangle into RGB and writes it as JPEG with the JDK's javax.imageio.
package com.capacitorjs.barcodescanner

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class ShadowYuvImage {
    @RealObject
    private lateinit var yuvImage: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Unlike YuvImage, quality, rectangle and format go unchecked here; the data is always
        // read as NV21.
        val data = yuvImage.yuvData
        val (yStride, vuStride) = yuvImage.strides
        val vuStart = yStride * yuvImage.height
        val rgb = BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB)
        for (y in rectangle.top until rectangle.bottom) {
            for (x in rectangle.left until rectangle.right) {
                val luma = data[y * yStride + x].toInt() and 0xFF
                val vu = vuStart + y / 2 * vuStride + x / 2 * 2
                val v = (data[vu].toInt() and 0xFF) - 128
                val u = (data[vu + 1].toInt() and 0xFF) - 128
                val red = (luma + 1.402 * v).toInt().coerceIn(0, 255)
                val green = (luma - 0.344 * u - 0.714 * v).toInt().coerceIn(0, 255)
                val blue = (luma + 1.772 * u).toInt().coerceIn(0, 255)
                rgb.setRGB(x - rectangle.left, y - rectangle.top, (red shl 16) or (green shl 8) or blue)
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val parameters = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality / 100f
        }
        ImageIO.createImageOutputStream(stream).use { output ->
            writer.output = output
            writer.write(null, IIOImage(rgb, null, null), parameters)
        }
        writer.dispose()
        return true
    }
}
