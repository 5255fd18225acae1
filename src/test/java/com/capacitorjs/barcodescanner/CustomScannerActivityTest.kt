/*
 * Tests how CustomScannerActivity starts. With a back camera registered, it stays open in portrait
 * with a preview, an overlay and an instruction text stacked in its root layout. With no camera,
 * it finishes with RESULT_CANCELED. The start helper here is also used by BarcodeAnalyzerTest. It
 * drives the activity through its lifecycle and then spins the main looper until the CameraX
 * provider is ready. After each test the provider is shut down.
 */
package com.capacitorjs.barcodescanner

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomScannerActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun shutDownCameraX() {
        ProcessCameraProvider.getInstance(context).get().shutdownAsync().get()
    }

    @Test
    fun startsWithPreviewOverlayAndInstructions() {
        BackCameraStandIn.register(context)
        val activity = start(Intent(context, CustomScannerActivity::class.java))

        assertFalse(activity.isFinishing)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        // Child order matters: later children draw over earlier ones, so the overlay and text sit
        // above the preview.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        assertTrue(root.getChildAt(0) is PreviewView)
        assertTrue(root.getChildAt(1) is ScannerOverlayView)
        assertEquals("Align barcode with the red line to scan", (root.getChildAt(2) as TextView).text.toString())
    }

    @Test
    fun finishesCanceledWithoutCamera() {
        // No camera is registered here, so Robolectric's camera manager lists none.
        val activity = start(Intent(context, CustomScannerActivity::class.java))

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}

/** Starts the activity as Android does, and runs the main looper until CameraX has bound it. */
fun start(intent: Intent): CustomScannerActivity {
    val activity = Robolectric.buildActivity(CustomScannerActivity::class.java, intent).setup().get()
    val cameraProvider = ProcessCameraProvider.getInstance(activity)
    // The provider future completes on CameraX's own threads. Idling runs the main-looper work
    // those threads post, and the short sleep gives them time to proceed.
    while (!cameraProvider.isDone) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // A last idle runs the callbacks posted as the future completed, before the activity is handed
    // back.
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}
