/*
 * Draws the scanner overlay. Everything outside a centred square is dimmed, the square is
 * outlined, and a horizontal centre line is drawn. That line is solid red with inward arrows in
 * red line mode and dashed otherwise. Corner marks are optional. Every onDraw recomputes the
 * square from the canvas size and rectangleSize and stores its edges in the public scanRect
 * fields. Those fields are 0 until the first draw and then match the latest one. Color.parseColor
 * runs on rectangleColor at construction and throws IllegalArgumentException for a string it
 * cannot parse.
 */
package com.capacitorjs.barcodescanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/**
 * Custom View for drawing scanner overlay with rectangle border
 */
class ScannerOverlayView(
    context: Context,
    private val rectangleColor: String,
    private val strokeWidth: Int,
    private val rectangleSize: Double,
    private val showCorners: Boolean,
    private val animateRectangle: Boolean,
    private val redLineScanMode: Boolean = false
) : View(context) {
    
    private val paint = Paint().apply {
        color = Color.parseColor(rectangleColor)
        style = Paint.Style.STROKE
        // Inside apply, a plain strokeWidth would mean the Paint property, so the label selects
        // the constructor value.
        strokeWidth = this@ScannerOverlayView.strokeWidth.toFloat()
        isAntiAlias = true
    }
    
    private val cornerPaint = Paint().apply {
        color = Color.parseColor(rectangleColor)
        style = Paint.Style.STROKE
        // Corners are 1.5 times the border width, so a width of 4 gives 6.0.
        strokeWidth = (this@ScannerOverlayView.strokeWidth * 1.5).toFloat()
        isAntiAlias = true
    }
    
    private val backgroundPaint = Paint().apply {
        // The colour is ARGB: black with alpha 0x88, about 53% opaque, so the camera stays visible
        // around the square.
        color = Color.parseColor("#88000000") // Semi-transparent black
        style = Paint.Style.FILL
    }
    
    private val guideLinePaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 3f
        isAntiAlias = true
        // The dash pattern is 20 px drawn, then 10 px gap, starting at phase 0.
        pathEffect = DashPathEffect(floatArrayOf(20f, 10f), 0f) // Dashed line
    }
    
    private val redLineScanPaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 5f
        isAntiAlias = true
    }
    
    // Scan rectangle dimensions (calculated in onDraw)
    var scanRectLeft: Int = 0
    var scanRectTop: Int = 0
    var scanRectRight: Int = 0
    var scanRectBottom: Int = 0
    
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        
        val width = canvas.width
        val height = canvas.height
        
        // Calculate rectangle dimensions based on percentage
        val rectWidth = (min(width, height) * rectangleSize).toInt()
        // The side comes from the shorter canvas side. For 1080 x 1920 with rectangleSize 0.7,
        // rectWidth is 756, so left 162, top 582, right 918 and bottom 1338. Integer division
        // drops a leftover odd pixel.
        val rectHeight = rectWidth // Square rectangle
        
        val left = (width - rectWidth) / 2
        val top = (height - rectHeight) / 2
        val right = left + rectWidth
        val bottom = top + rectHeight
        
        // Store for later use
        scanRectLeft = left
        scanRectTop = top
        scanRectRight = right
        scanRectBottom = bottom
        
        // Draw semi-transparent background outside rectangle
        canvas.drawRect(0f, 0f, width.toFloat(), top.toFloat(), backgroundPaint)
        // The top and bottom bands span the full width, while the left and right strips only cover
        // top to bottom. Together they tile the outside of the square without overlapping it.
        canvas.drawRect(0f, top.toFloat(), left.toFloat(), bottom.toFloat(), backgroundPaint)
        canvas.drawRect(right.toFloat(), top.toFloat(), width.toFloat(), bottom.toFloat(), backgroundPaint)
        canvas.drawRect(0f, bottom.toFloat(), width.toFloat(), height.toFloat(), backgroundPaint)
        
        // Draw rectangle border
        canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), paint)
        
        // Draw center scan line
        val centerY = (top + bottom) / 2f
        // With top 582 and bottom 1338, centerY is 960.
        if (redLineScanMode) {
            // Draw thicker, solid red line for precise scanning
            val redLinePaint = Paint(redLineScanPaint).apply {
                // Paint(redLineScanPaint) copies the paint, so the shared one keeps its settings.
                // This wide, translucent pass (alpha 100 of 255) is drawn first so the opaque 5 px
                // line lands on top as a glow.
                alpha = 100 // Semi-transparent glow
                strokeWidth = 15f
            }
            canvas.drawLine(left.toFloat(), centerY, right.toFloat(), centerY, redLinePaint)
            
            // Redraw with full opacity
            canvas.drawLine(left.toFloat(), centerY, right.toFloat(), centerY, redLineScanPaint)
            
            // Draw indicator arrows at edges
            val arrowPaint = Paint(redLineScanPaint).apply { strokeWidth = 3f }
            // Each arrow is two strokes from 10 px above and below centerY at the square's edge,
            // meeting 15 px inside it. This forms a chevron that points inward on both sides.
            val arrowSize = 10f
            val arrowLength = 15f
            canvas.drawLine(left.toFloat(), (centerY - arrowSize), (left + arrowLength), centerY, arrowPaint)
            canvas.drawLine(left.toFloat(), (centerY + arrowSize), (left + arrowLength), centerY, arrowPaint)
            canvas.drawLine(right.toFloat(), (centerY - arrowSize), (right - arrowLength), centerY, arrowPaint)
            canvas.drawLine(right.toFloat(), (centerY + arrowSize), (right - arrowLength), centerY, arrowPaint)
        } else {
            // Normal dashed guide line
            canvas.drawLine(
                (left + 20).toFloat(),
                centerY,
                (right - 20).toFloat(),
                centerY,
                guideLinePaint
            )
        }
        
        // Draw corners if enabled
        if (showCorners) {
            // Each corner is a 40 px vertical stroke and a 40 px horizontal stroke meeting at the
            // square's vertex.
            val cornerLength = 40
            // Top-left
            canvas.drawLine(left.toFloat(), (top + cornerLength).toFloat(), left.toFloat(), top.toFloat(), cornerPaint)
            canvas.drawLine(left.toFloat(), top.toFloat(), (left + cornerLength).toFloat(), top.toFloat(), cornerPaint)
            // Top-right
            canvas.drawLine(right.toFloat(), (top + cornerLength).toFloat(), right.toFloat(), top.toFloat(), cornerPaint)
            canvas.drawLine(right.toFloat(), top.toFloat(), (right - cornerLength).toFloat(), top.toFloat(), cornerPaint)
            // Bottom-left
            canvas.drawLine(left.toFloat(), (bottom - cornerLength).toFloat(), left.toFloat(), bottom.toFloat(), cornerPaint)
            canvas.drawLine(left.toFloat(), bottom.toFloat(), (left + cornerLength).toFloat(), bottom.toFloat(), cornerPaint)
            // Bottom-right
            canvas.drawLine(right.toFloat(), (bottom - cornerLength).toFloat(), right.toFloat(), bottom.toFloat(), cornerPaint)
            canvas.drawLine(right.toFloat(), bottom.toFloat(), (right - cornerLength).toFloat(), bottom.toFloat(), cornerPaint)
        }
        
        // Animation
        if (animateRectangle) {
            // Calling invalidate from onDraw schedules the next draw. While animateRectangle is
            // true, the view therefore redraws over and over and recomputes the scanRect fields
            // each time.
            invalidate()
        }
    }
}
