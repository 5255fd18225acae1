// Stand-in for the camera device, for tests: one back camera registered with Robolectric's
// ShadowCameraManager, with the outputs that CameraX needs to bind Preview and ImageAnalysis.
package com.capacitorjs.barcodescanner

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

object BackCameraStandIn {
    private const val PRIVATE_FORMAT = 0x22

    fun register(context: Context) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        val outputs = StreamConfigurationMapBuilder.newBuilder()
        for (format in listOf(ImageFormat.YUV_420_888, PRIVATE_FORMAT)) {
            for (size in listOf(Size(1280, 720), Size(640, 480), Size(320, 240))) {
                outputs.addOutputSize(format, size)
            }
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs.build())
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }
}
