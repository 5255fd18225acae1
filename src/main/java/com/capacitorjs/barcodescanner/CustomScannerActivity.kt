/*
 * Runs a portrait, full-screen camera scanner that reads its look and mode from intent extras,
 * shows a CameraX preview under a rectangle overlay and instruction text, and passes analysis
 * frames to an ML Kit barcode client. onCreate must call setupUI before setupCamera, because the
 * camera listener binds to previewView's surface provider. BarcodeAnalyzer.analyze handles each
 * frame on the single-thread cameraExecutor. When rectangleSize is at least 0.99, the whole frame
 * goes to ML Kit with its rotation. Otherwise the frame is converted YUV to NV21 to JPEG to
 * Bitmap, center-cropped to a square, rotated and scanned. Completion listeners recycle bitmaps
 * and close the ImageProxy, and onDestroy shuts down the executor and closes the client.
 */
package com.capacitorjs.barcodescanner

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.YuvImage
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.min

class CustomScannerActivity : ComponentActivity() {
    private lateinit var previewView: PreviewView
    private lateinit var overlayView: ScannerOverlayView
    private lateinit var instructionText: TextView

    private lateinit var cameraExecutor: ExecutorService
    /**
     * Nullable and created in setupBarcodeScanner, so each process call is made through a safe
     * call and is skipped while this is null.
     */
    private var barcodeScanner: BarcodeScanner? = null

    /**
     * Default colour string, used only when the RECTANGLE_COLOR extra is absent; it is handed
     * unparsed to ScannerOverlayView.
     */
    private var rectangleColor: String = "#00FF00"
    private var rectangleStrokeWidth: Int = 6
    /**
     * Fraction of the shorter image side used for the square crop; a value of 0.99 or more
     * switches analysis to full-frame scanning.
     */
    private var rectangleSize: Double = 0.7
    private var showCorners: Boolean = true
    private var animateRectangle: Boolean = true
    private var scanInstructions: String = "Position barcode within the rectangle"
    /**
     * onCreate overwrites this with the RED_LINE_SCAN_MODE extra, which defaults to true when
     * absent, so this false initial value matters only before onCreate runs.
     */
    internal var redLineScanMode: Boolean = false

    /**
     * Internal, so code outside this class can read and set it.
     */
    internal var hasScannedBarcode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Force portrait mode
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Get configuration from intent
        rectangleColor = intent.getStringExtra("RECTANGLE_COLOR") ?: "#00FF00"
        // Each extra falls back to the same default as its field, so a launch with no extras gives
        // a 6 px green rectangle at 70% of the shorter side.
        rectangleStrokeWidth = intent.getIntExtra("RECTANGLE_STROKE_WIDTH", 6)
        rectangleSize = intent.getDoubleExtra("RECTANGLE_SIZE", 0.7)
        showCorners = intent.getBooleanExtra("SHOW_CORNERS", true)
        animateRectangle = intent.getBooleanExtra("ANIMATE_RECTANGLE", true)
        scanInstructions = intent.getStringExtra("SCAN_INSTRUCTIONS") ?: "Position barcode within the rectangle"
        redLineScanMode = intent.getBooleanExtra("RED_LINE_SCAN_MODE", true)

        // Update instructions for red line mode
        if (redLineScanMode) {
            // This reads the same extra again, so a caller-supplied instruction still wins; only
            // the fallback text changes to the red-line wording.
            scanInstructions = intent.getStringExtra("SCAN_INSTRUCTIONS") ?: "Align barcode with the red line to scan"
        }

        Log.d("CustomScanner", "Rectangle size received: $rectangleSize")
        Log.d("CustomScanner", "Rectangle color: $rectangleColor")
        Log.d("CustomScanner", "Instructions: $scanInstructions")
        Log.d("CustomScanner", "Red-line scan mode: $redLineScanMode")

        // Order matters: setupUI creates previewView and overlayView, which the camera listener
        // and the analyzer then read.
        setupUI()
        setupCamera()
        setupBarcodeScanner()

        // The camera listener is posted to the main executor, so it runs after onCreate returns
        // and finds this lateinit executor already assigned.
        cameraExecutor = Executors.newSingleThreadExecutor()
    }

    /**
     * Builds the view tree in code, with no layout resource; every child fills the root except the
     * instruction text, which sits at the bottom.
     */
    private fun setupUI() {
        val rootLayout = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // Camera preview
        previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Overlay view with configurable rectangle
        overlayView = ScannerOverlayView(this, rectangleColor, rectangleStrokeWidth, rectangleSize, showCorners, animateRectangle, redLineScanMode).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Instruction text at bottom
        instructionText = TextView(this).apply {
            text = scanInstructions
            textSize = 16f
            setTextColor(Color.WHITE)
            textAlignment = TextView.TEXT_ALIGNMENT_CENTER
            // Padding is in raw pixels, not dp, so the inset looks smaller on high-density
            // screens.
            setPadding(32, 32, 32, 32)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        }

        // Add order sets the drawing order: the preview is at the bottom, the overlay is drawn on
        // it, and the text is on top.
        rootLayout.apply {
            addView(previewView)
            addView(overlayView)
            addView(instructionText)
        }

        setContentView(rootLayout)
    }

    private fun setupCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The provider future completes asynchronously, and this block runs on the main thread,
        // where CameraX requires bindToLifecycle to be called.
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }

            // KEEP_ONLY_LATEST drops frames that arrive while one is still being analysed; CameraX
            // delivers the next frame only after the current ImageProxy is closed.
            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build().also {
                    it.setAnalyzer(cameraExecutor, BarcodeAnalyzer(CustomScannerActivitySetupCameraImageAnalyzerClosure(this)))
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            try {
                // Unbinding first stops an earlier binding of this provider from clashing with the
                // new preview and analysis use cases.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageAnalyzer
                )
            } catch (exc: Exception) {
                // Any binding failure, such as no back camera, ends the activity with
                // RESULT_CANCELED instead of leaving a black screen.
                setResult(RESULT_CANCELED)
                finish()
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Enables every format ML Kit supports, so any symbology inside the frame or crop can produce
     * a result.
     */
    private fun setupBarcodeScanner() {
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
            .build()

        barcodeScanner = BarcodeScanning.getClient(options)
    }

    /**
     * Inner class, so it reads the activity's rectangleSize, barcodeScanner and views directly;
     * the listener is passed on to the success-listener closures.
     */
    internal inner class BarcodeAnalyzer(
        private val listener: (String) -> Unit
    ) : ImageAnalysis.Analyzer {

        @androidx.camera.core.ExperimentalGetImage
        override fun analyze(imageProxy: ImageProxy) {
            // imageProxy.image can be null; that frame is closed right away so the next frame can
            // be delivered.
            val mediaImage = imageProxy.image
            if (mediaImage != null) {
                // For full-screen scanning, process the full image
                if (rectangleSize >= 0.99) {
                    // The rotation is passed as metadata so ML Kit reads the frame upright without
                    // rotating the pixels.
                    val image = InputImage.fromMediaImage(
                        mediaImage,
                        imageProxy.imageInfo.rotationDegrees
                    )
                    processFullImage(image, imageProxy, listener)
                } else {
                    // For cropped scanning, manually crop the image
                    processCroppedImage(imageProxy, listener)
                }
            } else {
                imageProxy.close()
            }
        }

        private fun processFullImage(
            image: InputImage,
            imageProxy: ImageProxy,
            listener: (String) -> Unit
        ) {
            // The ImageProxy has to stay open until ML Kit finishes reading mediaImage, so it is
            // closed in the completion listener, which runs after both success and failure.
            barcodeScanner?.process(image)
                ?.addOnSuccessListener(CustomScannerActivityBarcodeAnalyzerProcessFullImageClosure(listener))
                ?.addOnCompleteListener {
                    imageProxy.close()
                }
        }

        private fun processCroppedImage(imageProxy: ImageProxy, listener: (String) -> Unit) {
            try {
                val rotation = imageProxy.imageInfo.rotationDegrees
                val imageWidth = imageProxy.width
                val imageHeight = imageProxy.height

                // Calculate the center crop area based on rectangle size
                val cropSize = (min(imageWidth, imageHeight) * rectangleSize).toInt()

                // For center crop, we need to calculate from the center of the image
                val cropX = (imageWidth - cropSize) / 2
                // The crop is taken in sensor (unrotated) coordinates; a centred square is the
                // same region at every rotation, so it needs no rotation adjustment.
                val cropY = (imageHeight - cropSize) / 2

                val cropRect = Rect(cropX, cropY, cropX + cropSize, cropY + cropSize)

                Log.d("CustomScanner", "Image: ${imageWidth}x${imageHeight}, rotation: ${rotation}°")
                Log.d("CustomScanner", "Rectangle size: ${(rectangleSize * 100).toInt()}%")
                Log.d("CustomScanner", "Crop rect: (${cropRect.left},${cropRect.top})-(${cropRect.right},${cropRect.bottom})")

                // Convert ImageProxy to Bitmap
                val bitmap = imageProxyToBitmap(imageProxy) ?: run {
                    imageProxy.close()
                    return
                }

                // Rotate bitmap if necessary and crop to center area
                val croppedBitmap = rotateAndCrop(bitmap, rotation, cropRect)

                // Create InputImage from cropped bitmap
                val croppedImage = InputImage.fromBitmap(croppedBitmap, 0)

                // The analyzer itself is passed in, so the success closure can call back into it,
                // for example isBarcodeOnRedLine with croppedBitmap's height.
                barcodeScanner?.process(croppedImage)
                    ?.addOnSuccessListener(
                        CustomScannerActivityBarcodeAnalyzerProcessCroppedImageClosure(this@CustomScannerActivity, croppedBitmap, listener, this)
                    )
                    ?.addOnCompleteListener {
                        // Clean up resources
                        bitmap.recycle()
                        croppedBitmap.recycle()
                        imageProxy.close()
                    }

            } catch (e: Exception) {
                // A conversion or cropping exception drops only this frame; the proxy is closed so
                // analysis continues.
                Log.e("CustomScanner", "Error processing cropped image", e)
                imageProxy.close()
            }
        }

        /**
         * createBitmap first takes the cropRect subset of the source, then applies the matrix to
         * it. For 90 or 270 degrees the output width and height swap, which makes no difference
         * for a square crop.
         */
        private fun rotateAndCrop(bitmap: Bitmap, rotationDegrees: Int, cropRect: Rect): Bitmap {
            val matrix = Matrix()

            // Apply rotation to correct orientation
            matrix.preRotate(rotationDegrees.toFloat())

            // Crop to the center area and apply rotation
            return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), matrix, true)
        }

        /**
         * Decides in croppedBitmap pixel space whether the barcode touches a horizontal band
         * centred on the crop.
         */
        internal fun isBarcodeOnRedLine(barcode: Barcode, croppedImageHeight: Int): Boolean {
            // A barcode without a bounding box is never counted as on the line.
            val boundingBox = barcode.boundingBox ?: return false

            // Since we're now scanning the cropped bitmap directly, use its height
            val redLineY = croppedImageHeight / 2f
            // Worked case: for a 336 px crop the line is at 168, so the band covers 148 to 188.
            val tolerance = 20f // pixels

            // Check if barcode bounding box intersects with red line
            val redLineTop = redLineY - tolerance
            val redLineBottom = redLineY + tolerance

            // Include the barcode if its bounding box intersects with the red line area
            val intersectsRedLine = !(boundingBox.top > redLineBottom || boundingBox.bottom < redLineTop)

            Log.d("CustomScanner", "Red line check: RedLine Y=$redLineY, Tolerance=±$tolerance")
            Log.d("CustomScanner", "Barcode bounds: Top=${boundingBox.top}, Bottom=${boundingBox.bottom}")
            Log.d("CustomScanner", "Intersects with red line: $intersectsRedLine")

            return intersectsRedLine
        }

        /**
         * Round trip YUV to NV21 to JPEG at quality 100 to Bitmap; it costs a full encode and
         * decode per frame but relies only on platform classes.
         */
        private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap? {
            val nv21 = yuv420888ToNv21(imageProxy)

            val yuvImage = YuvImage(nv21, ImageFormat.NV21, imageProxy.width, imageProxy.height, null)
            val out = ByteArrayOutputStream()
            // The whole frame is compressed; the crop is applied later, on the decoded bitmap.
            yuvImage.compressToJpeg(Rect(0, 0, imageProxy.width, imageProxy.height), 100, out)

            val imageBytes = out.toByteArray()
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        }

        // Copies the Y plane row by row (skipping row padding), then writes V/U pairs in NV21 order
        private fun yuv420888ToNv21(imageProxy: ImageProxy): ByteArray {
            val width = imageProxy.width
            val height = imageProxy.height
            // NV21 holds a full-resolution Y plane plus one V/U byte pair per 2x2 block, so a
            // 640x480 frame needs 307200 + 153600 = 460800 bytes.
            val ySize = width * height
            val uvSize = width * height / 2
            val nv21 = ByteArray(ySize + uvSize)

            val yBuffer = imageProxy.planes[0].buffer
            val uBuffer = imageProxy.planes[1].buffer
            val vBuffer = imageProxy.planes[2].buffer

            var pos = 0
            for (row in 0 until height) {
                // Each row copies just width bytes and assumes a Y pixel stride of 1; rowStride
                // can be larger than width because of padding.
                yBuffer.get(nv21, pos, width)
                pos += width
                // The last row skips the padding jump, because the buffer may end right after the
                // last pixel and a position past its limit would throw.
                if (row < height - 1) {
                    yBuffer.position(yBuffer.position() + imageProxy.planes[0].rowStride - width)
                }
            }

            // Handle different pixel formats
            val uvPixelStride = imageProxy.planes[1].pixelStride
            pos = ySize
            // With pixel stride 1, relative get() reads consecutive chroma bytes; NV21 wants V
            // before U, so V is written first.
            if (uvPixelStride == 1) {
                // Planar format: U and V are separate planes
                for (row in 0 until height / 2) {
                    for (col in 0 until width / 2) {
                        nv21[pos++] = vBuffer.get()
                        nv21[pos++] = uBuffer.get()
                    }
                    // The padding skip assumes each chroma row holds width/2 bytes and, as with Y,
                    // is left out on the last row.
                    if (row < height / 2 - 1) {
                        uBuffer.position(uBuffer.position() + imageProxy.planes[1].rowStride - width / 2)
                        vBuffer.position(vBuffer.position() + imageProxy.planes[2].rowStride - width / 2)
                    }
                }
            } else {
                // Semi-planar format: U and V are interleaved
                for (row in 0 until height / 2) {
                    for (col in 0 until width / 2) {
                        nv21[pos++] = vBuffer.get(imageProxy.planes[2].rowStride * row + col * uvPixelStride)
                        nv21[pos++] = uBuffer.get(imageProxy.planes[1].rowStride * row + col * uvPixelStride)
                    }
                }
            }

            return nv21
        }

        private fun isBarcodeInCenterArea(barcode: Barcode, imageProxy: ImageProxy): Boolean {
            val boundingBox = barcode.boundingBox ?: return false

            // For full screen scanning, accept all barcodes
            if (rectangleSize >= 0.99) {
                return true
            }

            // Get the actual scanning rectangle bounds from the overlay
            if (overlayView.scanRectRight == 0 || overlayView.scanRectBottom == 0) {
                return false
            }

            val screenLeft = overlayView.scanRectLeft.toFloat()
            val screenTop = overlayView.scanRectTop.toFloat()
            val screenRight = overlayView.scanRectRight.toFloat()
            val screenBottom = overlayView.scanRectBottom.toFloat()

            // Get preview view dimensions
            val viewWidth = previewView.width.toFloat()
            val viewHeight = previewView.height.toFloat()

            // Get image dimensions
            val imageWidth = imageProxy.width.toFloat()
            val imageHeight = imageProxy.height.toFloat()
            val rotation = imageProxy.imageInfo.rotationDegrees

            // Calculate actual image aspect ratio (accounting for rotation)
            val actualImageWidth = if (rotation == 90 || rotation == 270) imageHeight else imageWidth
            val actualImageHeight = if (rotation == 90 || rotation == 270) imageWidth else imageHeight
            val imageAspectRatio = actualImageWidth / actualImageHeight

            // PreviewView uses fillCenter scaling
            val viewAspectRatio = viewWidth / viewHeight

            // Calculate scale factor for fillCenter
            val scaleFactor: Float
            var postScaleOffsetX = 0f
            var postScaleOffsetY = 0f

            if (viewAspectRatio > imageAspectRatio) {
                // Image is wider - scale based on width
                scaleFactor = viewWidth / actualImageWidth
                // Image is scaled, then centered (clipped top/bottom)
                postScaleOffsetY = (viewWidth / imageAspectRatio - viewHeight) / 2
            } else {
                // Image is taller - scale based on height
                scaleFactor = viewHeight / actualImageHeight
                // Image is scaled, then centered (clipped left/right)
                postScaleOffsetX = (viewHeight * imageAspectRatio - viewWidth) / 2
            }

            // Transform barcode bounds from image coordinates to view coordinates
            val transformedBounds: RectF = when (rotation) {
                90 -> RectF(
                    boundingBox.top * scaleFactor - postScaleOffsetX,
                    (imageWidth - boundingBox.right) * scaleFactor - postScaleOffsetY,
                    boundingBox.bottom * scaleFactor - postScaleOffsetX,
                    (imageWidth - boundingBox.left) * scaleFactor - postScaleOffsetY
                )
                180 -> RectF(
                    (imageWidth - boundingBox.right) * scaleFactor - postScaleOffsetX,
                    (imageHeight - boundingBox.bottom) * scaleFactor - postScaleOffsetY,
                    (imageWidth - boundingBox.left) * scaleFactor - postScaleOffsetX,
                    (imageHeight - boundingBox.top) * scaleFactor - postScaleOffsetY
                )
                270 -> RectF(
                    boundingBox.top * scaleFactor - postScaleOffsetX,
                    (imageWidth - boundingBox.right) * scaleFactor - postScaleOffsetY,
                    boundingBox.bottom * scaleFactor - postScaleOffsetX,
                    (imageWidth - boundingBox.left) * scaleFactor - postScaleOffsetY
                )
                else -> RectF(
                    boundingBox.left * scaleFactor - postScaleOffsetX,
                    boundingBox.top * scaleFactor - postScaleOffsetY,
                    boundingBox.right * scaleFactor - postScaleOffsetX,
                    boundingBox.bottom * scaleFactor - postScaleOffsetY
                )
            }

            // Calculate barcode center
            val barcodeCenterX = (transformedBounds.left + transformedBounds.right) / 2f
            val barcodeCenterY = (transformedBounds.top + transformedBounds.bottom) / 2f

            // Check if barcode center is within scan rectangle
            val centerInside = barcodeCenterX >= screenLeft && barcodeCenterX <= screenRight &&
                              barcodeCenterY >= screenTop && barcodeCenterY <= screenBottom

            // Calculate overlap area
            val intersectionLeft = maxOf(transformedBounds.left, screenLeft)
            val intersectionTop = maxOf(transformedBounds.top, screenTop)
            val intersectionRight = minOf(transformedBounds.right, screenRight)
            val intersectionBottom = minOf(transformedBounds.bottom, screenBottom)

            val intersectionArea = if (intersectionRight > intersectionLeft && intersectionBottom > intersectionTop) {
                (intersectionRight - intersectionLeft) * (intersectionBottom - intersectionTop)
            } else {
                0f
            }

            val barcodeArea = (transformedBounds.right - transformedBounds.left) * (transformedBounds.bottom - transformedBounds.top)
            val overlapPercentage = if (barcodeArea > 0) intersectionArea / barcodeArea else 0f

            Log.d("CustomScanner", "=== PROPER COORDINATE TRANSFORMATION ===")
            Log.d("CustomScanner", "Image: ${imageWidth}x${imageHeight}, rotation: ${rotation}°")
            Log.d("CustomScanner", "Screen: ${viewWidth}x${viewHeight}")
            Log.d("CustomScanner", "Scale factor: $scaleFactor, Offsets: ($postScaleOffsetX, $postScaleOffsetY)")
            Log.d("CustomScanner", "Screen rect: ($screenLeft,$screenTop)-($screenRight,$screenBottom)")
            Log.d("CustomScanner", "Original barcode: (${boundingBox.left},${boundingBox.top})-(${boundingBox.right},${boundingBox.bottom})")
            Log.d("CustomScanner", "Transformed barcode: (${transformedBounds.left},${transformedBounds.top})-(${transformedBounds.right},${transformedBounds.bottom})")
            Log.d("CustomScanner", "Barcode center: ($barcodeCenterX,$barcodeCenterY)")
            Log.d("CustomScanner", "Center inside: $centerInside, Overlap: ${(overlapPercentage * 100).toInt()}%")
            Log.d("CustomScanner", if (centerInside) "✅ ACCEPTED" else "❌ REJECTED")

            // Accept only if the barcode center is inside; the overlap is logged for diagnostics
            return centerInside
        }

        private fun isBarcodeInScanArea(barcode: Barcode, imageProxy: ImageProxy): Boolean {
            return false
        }
    }

    /**
     * The executor is shut down after super.onDestroy; the camera use cases are bound to this
     * lifecycle and are released by CameraX.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        // Closing the ML Kit client frees its detector.
        barcodeScanner?.close()
    }
}
