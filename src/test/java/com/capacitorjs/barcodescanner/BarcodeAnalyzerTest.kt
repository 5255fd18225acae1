/*
 * Tests the analyzer of CustomScannerActivity by feeding it camera frames built from drawn
 * barcodes, then checking whether the activity finishes with the decoded text. Each test calls
 * startScanner, which registers a back camera, starts the activity with its extras and builds the
 * analyzer through activity.BarcodeAnalyzer. The analyze helper then runs the analyzer and idles
 * the main looper, so results posted there are in place before the asserts. assertOpen expects the
 * frame closed and no result, and assertReturned expects the activity finishing with RESULT_OK and
 * the text. After each test the CameraX provider that start bound is shut down.
 */
package com.capacitorjs.barcodescanner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat.CODE_128
import com.google.zxing.BarcodeFormat.QR_CODE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeAnalyzerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var activity: CustomScannerActivity
    private lateinit var analyzer: ImageAnalysis.Analyzer

    /**
     * Null until the activity has set a result intent carrying a "ScanResult" string.
     */
    private val scanResult get() = shadowOf(activity).resultIntent?.getStringExtra("ScanResult")

    @After
    fun shutDownCameraX() {
        ProcessCameraProvider.getInstance(context).get().shutdownAsync().get()
    }

    /** Starts the activity with the back camera, and builds the analyzer as setupCamera does. */
    private fun startScanner(extras: Intent.() -> Unit = {}) {
        BackCameraStandIn.register(context)
        activity = start(Intent(context, CustomScannerActivity::class.java).apply(extras))
        analyzer = activity.BarcodeAnalyzer(CustomScannerActivitySetupCameraImageAnalyzerClosure(activity))
    }

    private fun analyze(frame: FrameStandIn): FrameStandIn {
        analyzer.analyze(frame)
        // The decoding task's listeners run on the main looper, so without this idle a finish they
        // trigger would not yet be visible.
        shadowOf(Looper.getMainLooper()).idle()
        return frame
    }

    private fun assertOpen(frame: FrameStandIn) {
        assertTrue(frame.closed)
        assertFalse(activity.isFinishing)
        assertNull(scanResult)
    }

    private fun assertReturned(text: String) {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(text, scanResult)
    }

    @Test
    fun croppedScanInNormalModeReturnsBarcodeInTheSquare() {
        startScanner {
            putExtra("RED_LINE_SCAN_MODE", false)
            putExtra("RECTANGLE_SIZE", 0.7)
        }
        // A blank frame must still be closed and must leave the scanner open, and pixelStride 2
        // gives interleaved chroma planes.
        assertOpen(analyze(FrameStandIn(Picture(640, 480), pixelStride = 2)))

        val frame = analyze(FrameStandIn(Picture(640, 480).draw(CODE_128, "SCAN-1", 195, 200, 250, 80), pixelStride = 2))
        assertTrue(frame.closed)
        assertReturned("SCAN-1")
    }

    @Test
    fun redLineModeReturnsOnlyBarcodeAcrossTheLine() {
        startScanner()
        // Upright 480x640 from a sensor turned by 90: the cropped square spans rows 152 to 488, its line is row 320
        assertOpen(analyze(FrameStandIn(Picture(480, 640).draw(CODE_128, "ABOVE", 115, 200, 250, 60), 90)))

        // "ON-LINE" covers rows 290 to 350 and so crosses row 320.
        analyze(FrameStandIn(Picture(480, 640).draw(CODE_128, "ON-LINE", 115, 290, 250, 60), 90))
        assertReturned("ON-LINE")
    }

    @Test
    fun redLineModeReturnsNearestOfTwoOnTheLineOnlyOnce() {
        startScanner()
        // The cropped square spans rows 72 to 408, its line is row 240
        val twoOnLine = Picture(640, 480).draw(QR_CODE, "FAR", 330, 150, 120, 120).draw(QR_CODE, "NEAR", 160, 180, 120, 120)
        // Both drawn boxes cross row 240. NEAR's centre row is 240, while FAR's is 210, or 30 rows
        // off. NEAR is expected even though FAR's centre column, 390, is nearer the frame's centre
        // column, 320, than NEAR's, 220.
        analyze(FrameStandIn(twoOnLine))
        assertReturned("NEAR")

        // A frame decoded after a result must not replace it, so the result stays "NEAR".
        analyze(FrameStandIn(Picture(640, 480).draw(QR_CODE, "SECOND", 260, 180, 120, 120)))
        assertReturned("NEAR")
    }

    @Test
    fun fullFrameScanReadsTheMediaImage() {
        startScanner { putExtra("RECTANGLE_SIZE", 1.0) }
        val corner = Picture(640, 480).draw(QR_CODE, "CORNER", 10, 10, 120, 120)
        // Without a media image, even a full-frame scan must return nothing. With the image, the
        // code at 10,10, far from the frame centre, is found.
        assertOpen(analyze(FrameStandIn(corner, hasImage = false)))

        analyze(FrameStandIn(corner))
        assertReturned("CORNER")
    }
}
