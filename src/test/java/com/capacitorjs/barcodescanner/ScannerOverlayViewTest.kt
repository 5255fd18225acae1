/*
 * Renders ScannerOverlayView into a 400x600 bitmap and checks single pixels: the dimmed surround,
 * the border, the clear inside and the centre line. The draw helper measures and lays out the view
 * at exactly 400x600 before drawing, so the scan rectangle is derived from that size. Turning the
 * last constructor flag off changes the line from continuous to broken.
 */
package com.capacitorjs.barcodescanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerOverlayViewTest {
    private fun draw(overlay: ScannerOverlayView): Bitmap {
        overlay.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 400, 600)
        return Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
    }

    @Test
    fun drawsDimmedSurroundBorderAndCentreLine() {
        val redLine = ScannerOverlayView(RuntimeEnvironment.getApplication(), "#00FF00", 6, 0.5, true, false, true)
        val bitmap = draw(redLine)

        // The square side is 0.5 of the 400 width, or 200, centred. That gives left 100 and right
        // 300, top (600 - 200) / 2 = 200, and bottom 400.
        assertEquals(listOf(100, 200, 300, 400), with(redLine) { listOf(scanRectLeft, scanRectTop, scanRectRight, scanRectBottom) })
        assertEquals(Color.parseColor("#88000000"), bitmap.getPixel(10, 10))
        assertEquals(Color.parseColor("#88000000"), bitmap.getPixel(350, 300))
        // x 100 is the square's left edge, so it takes the border colour.
        assertEquals(Color.GREEN, bitmap.getPixel(100, 250))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(200, 250))
        // Row 300 is the square's centre row, (200 + 400) / 2. The line must be solid red from x
        // 130 to 270.
        for (x in 130..270 step 10) assertEquals(Color.RED, bitmap.getPixel(x, 300))

        val guide = draw(ScannerOverlayView(RuntimeEnvironment.getApplication(), "#00FF00", 6, 0.5, true, false, false))
        // With the last flag false the line has gaps: x 130 is red but x 145 is transparent.
        assertEquals(Color.RED, guide.getPixel(130, 300))
        assertEquals(Color.TRANSPARENT, guide.getPixel(145, 300))
    }
}
