// Stand-in for a camera frame, for tests: a YUV_420_888 ImageProxy of a picture, as the camera
// hands it to the analyzer, with an android.media.Image whose first plane is the same Y data.
package com.capacitorjs.barcodescanner

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.impl.TagBundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.nio.ByteBuffer

/** An upright white picture with barcodes drawn in black by ZXing's MultiFormatWriter. */
class Picture(val width: Int, val height: Int) {
    val luminance = ByteArray(width * height) { -1 }

    fun draw(format: BarcodeFormat, text: String, left: Int, top: Int, width: Int, height: Int): Picture {
        val bits = MultiFormatWriter().encode(text, format, width, height)
        for (y in 0 until bits.height) {
            for (x in 0 until bits.width) {
                if (bits[x, y]) luminance[(top + y) * this.width + left + x] = 0
            }
        }
        return this
    }
}

/**
 * The picture as a sensor turned by rotationDegrees (0 or 90) gives it, with grey chroma planes
 * of the given pixel stride (1 planar, 2 interleaved); without an image when hasImage is false.
 */
class FrameStandIn(
    picture: Picture,
    private val rotationDegrees: Int = 0,
    private val pixelStride: Int = 1,
    private val hasImage: Boolean = true
) : ImageProxy {
    private val width = if (rotationDegrees == 90) picture.height else picture.width
    private val height = if (rotationDegrees == 90) picture.width else picture.height
    private val luminance = if (rotationDegrees == 90) {
        ByteArray(width * height) { i -> picture.luminance[i % width * height + height - 1 - i / width] }
    } else picture.luminance
    var closed = false

    private class Plane(private val rowStride: Int, private val pixelStride: Int, private val data: ByteArray) : ImageProxy.PlaneProxy, Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }

    private fun luminancePlane() = Plane(width, 1, luminance)

    private fun chromaPlane() = Plane(width / 2 * pixelStride, pixelStride, ByteArray(width / 2 * pixelStride * height / 2) { -128 })

    override fun close() {
        closed = true
    }

    override fun getCropRect() = Rect(0, 0, width, height)
    /**
     * The rect is ignored, so getCropRect stays the full frame; CameraX's own ImageProxy keeps the
     * rect it is given.
     */
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(luminancePlane(), chromaPlane(), chromaPlane())
    override fun getImageInfo(): ImageInfo = ImmutableImageInfo.create(TagBundle.emptyBundle(), 0, rotationDegrees, Matrix(), 0)

    override fun getImage(): Image? = if (!hasImage) null else object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = this@FrameStandIn.width
        override fun getHeight() = this@FrameStandIn.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        // Only the Y plane, where a YUV_420_888 Image has three.
        override fun getPlanes(): Array<Image.Plane> = arrayOf(luminancePlane())
        override fun close() {}
    }
}
