/*
 * Keeps the remote cursor's position, button state and shape, taken from packets fetched by
 * sequence number, and paints it over the scaled session image. Call poll to take in each newer
 * packet. draw paints only once a packet has arrived and the presented frame has reached that
 * packet's clean frame. Inverting pixels are shown with a difference-blend overlay or by XOR
 * against sampled background colours.
 */
package com.dorsalor.remote.ui

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import java.nio.ByteBuffer

class SessionCursors(private val cursorAfter: (Long) -> ByteArray?) {
    private val paint = Paint().apply { isFilterBitmap = false }
    private var sequence = 0L
    private var cleanFrame = 0L
    private var remoteX = 0
    private var remoteY = 0
    private var sourceW = 0
    private var sourceH = 0
    private var visible = false
    private var buttons = 0
    private var hotX = 0
    private var hotY = 0
    private var icon: Bitmap? = null
    private var masks = IntArray(0)
    private var maskIndices = IntArray(0)
    private var inverse: Bitmap? = null

    /**
     * A sequence of zero means no packet yet. Frames older than cleanFrame are not painted over.
     */
    fun ready(frame: Long): Boolean = sequence > 0 && frame > 0 && frame >= cleanFrame

    fun poll(): Boolean {
        // Passes the last sequence seen, so each call asks only for a newer packet. The header is
        // read big-endian: long, int, four ints, two bytes.
        val packet = cursorAfter(sequence) ?: return false
        val bytes = ByteBuffer.wrap(packet)
        sequence = bytes.long
        // Masking keeps the frame number unsigned, so for example 0xFFFFFFFF reads as 4294967295
        // and not as -1.
        cleanFrame = bytes.int.toLong() and 0xffffffff
        remoteX = bytes.int; remoteY = bytes.int; sourceW = bytes.int; sourceH = bytes.int
        visible = bytes.get() != 0.toByte(); buttons = bytes.get().toInt()
        if (bytes.hasRemaining()) {
            val width = bytes.short.toInt(); val height = bytes.short.toInt()
            val shapeHotX = bytes.short.toInt(); val shapeHotY = bytes.short.toInt()
            // A truncated or empty shape keeps the previous icon and hotspot but still applies the
            // header. A 32×32 shape needs 4096 bytes left.
            if (width <= 0 || height <= 0 || width * height > bytes.remaining() / 4) return true
            hotX = shapeHotX; hotY = shapeHotY
            // Pixels arrive as RGBA; rotate them into ARGB.
            val argb = IntArray(width * height) { Integer.rotateRight(bytes.int, 8) }
            icon = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
            masks = argb
            // Fully transparent pixels with color bits are XOR (inverting) pixels.
            maskIndices = argb.indices.filter { argb[it] ushr 24 == 0 && argb[it] != 0 }.toIntArray()
            // If every inverting pixel is white in colour, an opaque white overlay (-1) drawn with
            // DIFFERENCE inverts what lies under it.
            inverse = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && maskIndices.isNotEmpty() && maskIndices.all { argb[it] == 0xffffff }) {
                Bitmap.createBitmap(IntArray(argb.size).also { destination -> maskIndices.forEach { destination[it] = -1 } }, width, height, Bitmap.Config.ARGB_8888)
            } else null
        }
        return true
    }

    fun draw(canvas: Canvas, t: FloatArray, pointer: RemotePointerPosition, presented: Long, background: (Float, Float) -> Int) {
        val image = icon ?: return
        if (!visible || !ready(presented)) return
        if (sourceW <= 0 || sourceH <= 0) return
        // t[1] and t[2] are the image's left and top, and t[3] and t[4] its drawn size, so one
        // source pixel covers scaleX by scaleY canvas units.
        val scaleX = t[3] / sourceW; val scaleY = t[4] / sourceH
        canvas.save(); canvas.clipRect(t[1], t[2], t[1] + t[3], t[2] + t[4])
        fun draw(x: Int, y: Int) {
            val left = t[1] + (x - hotX) * scaleX
            val top = t[2] + (y - hotY) * scaleY
            val destination = RectF(left, top, left + image.width * scaleX, top + image.height * scaleY)
            val inverted = inverse
            if (inverted != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                canvas.drawBitmap(image, null, destination, paint)
                paint.blendMode = BlendMode.DIFFERENCE
                canvas.drawBitmap(inverted, null, destination, paint)
                paint.blendMode = null
            } else if (maskIndices.isNotEmpty()) {
                val resolved = masks.copyOf()
                for (index in maskIndices.indices) {
                    val maskIndex = maskIndices[index]
                    // The background is sampled at the pixel centre and XORed with the mask
                    // colour. Color.BLACK then forces full alpha: 0x00FFFFFF xor 0xFF202020 gives
                    // 0xFFDFDFDF.
                    resolved[maskIndex] = (masks[maskIndex] xor background(left + (maskIndex % image.width + 0.5f) * scaleX, top + (maskIndex / image.width + 0.5f) * scaleY)) or Color.BLACK
                }
                canvas.drawBitmap(Bitmap.createBitmap(resolved, image.width, image.height, Bitmap.Config.ARGB_8888), null, destination, paint)
            } else canvas.drawBitmap(image, null, destination, paint)
        }
        draw(remoteX, remoteY); val localX = pointer.sourceX(sourceW); val localY = pointer.sourceY(sourceH)
        // The local pointer is drawn a second time only when it differs from the remote position.
        if (localX != remoteX || localY != remoteY) draw(localX, localY)
        if (buttons != 0) {
            // Button bits 1, 2 and 4 each add a label, joined with "+".
            val label = generateSequence(1) { it * 2 }.take(3).filter { buttons and it != 0 }.joinToString("+") { when (it) { 1 -> "左"; 2 -> "中"; else -> "右" } }
            // The text is 14 units at 160 density, scaled up with density and never smaller. At
            // 320 it is 28.
            val viewport = canvas.clipBounds; paint.color = Color.WHITE; paint.textSize = canvas.density.coerceAtLeast(160) * 14f / 160f
            canvas.drawText(label, viewport.right - paint.measureText(label) - 4, viewport.top + paint.textSize, paint)
        }
        canvas.restore()
    }
}
