/*
 * Turns byte frames polled from the session binding into an ARGB bitmap and draws it scaled into
 * the view; touch and hover input is mapped back into remote coordinates. startLoop posts a
 * Choreographer callback that drains up to four frames per vsync through pullFrame and paintFrame.
 * paintFrame validates the header, sizes the bitmap and blits each decoded stripe, and onDraw then
 * scales that bitmap onto the view. transform, built from sw/sh, fitMode and the viewport zoom and
 * pan, is the one mapping shared by drawing, hover, touch and visibleRemoteRect, so all four
 * agree. Touch goes to the viewport gesture first, then to RemoteDrag, which emits through
 * RemotePointerPosition to the binding.
 */
package com.dorsalor.remote.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.Choreographer
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.View
import android.view.ViewConfiguration
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * Renders the remote session's frames into a software bitmap. Frames and cursors
 * are polled synchronously in a Choreographer vsync callback; touch and hover
 * input is forwarded to the remote as pointer events.
 */
class RemoteCanvasView @JvmOverloads constructor(
    context: Context,
    private val binding: SessionBinding = SessionBinding(),
) : View(context) {

    companion object {
        /** Count of pointer events handed to the session binding. */
        val sentEvents = AtomicLong()
    }

    // Screen bitmap is drawn through `paint` (bilinear filtering) rather than
    // drawBitmap's unfiltered default.
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * Holds the decoded desktop, possibly downsampled by jpegSample; it is null until the first
     * accepted frame, after an H.264 frame and after detach.
     */
    private var screen: Bitmap? = null
    /**
     * Remote desktop width and height in remote pixels, copied from the frame header; the
     * transform and hit tests use these rather than the bitmap's own size.
     */
    private var sw = 0
    private var sh = 0
    /** How the remote desktop is scaled into the view. */
    var fitMode: FitMode = FitMode.FIT
        private set
    /**
     * Only two modes exist, so this flips between them, recenters the viewport for the new base
     * scale, and returns the new mode for the caller to show.
     */
    fun cycleFitMode(): FitMode {
        fitMode = if (fitMode == FitMode.FILL) FitMode.FIT else FitMode.FILL
        viewport.recenter()
        invalidate()
        return fitMode
    }
    // Remote-pointer position model; every event it emits goes to the session binding.
    private val pointer = RemotePointerPosition { x, y, type, button, dy ->
        // Best-effort: failures while sending pointer input are ignored.
        sentEvents.incrementAndGet()
        try { binding.pointer(x, y, type, button, dy) } catch (_: Throwable) {}
    }
    /** Zoom + pan gesture over the viewport; see RemoteViewport. */
    private val viewport = RemoteViewport(
        ::invalidate,
        { d -> scroll(d.toInt()) },
    )
    // FILL covers the view and overflow is panned off-screen; FIT keeps the whole
    // desktop visible with a black gutter. Returns [scale, left, top, width, height].
    private fun transform(bmp: Bitmap): FloatArray {
        // Example: a 1920x1080 desktop in a 1000x1000 view gives a FIT base of min(0.521, 0.926) =
        // 0.521 and a FILL base of 0.926; at zoom 1, FIT draws 1000x562.5 at top 218.75, with
        // black bands above and below.
        val vw = width.toFloat(); val vh = height.toFloat()
        val remW = sw.toFloat(); val remH = sh.toFloat()
        val base = if (fitMode == FitMode.FILL) max(vw / remW, vh / remH)
                   else min(vw / remW, vh / remH)
        val scale = base * viewport.zoom
        val dstW = remW * scale; val dstH = remH * scale
        val dstX = (vw - dstW) / 2f + viewport.panX
        val dstY = (vh - dstH) / 2f + viewport.panY
        return floatArrayOf(scale, dstX, dstY, dstW, dstH)
    }
    /**
     * Gates the vsync callback, which stops reposting itself as soon as this turns false.
     */
    private var looping = false
    /**
     * Frame number of the last frame blitted into screen; cursor readiness and cursor drawing are
     * checked against it.
     */
    private var presentedFrame = 0L
    /** Set by the host; invoked with the frame bytes and the remote size when a
     *  frame arrives H.264-encoded instead of as a software-decodable image. */
    var onH264Detected: ((ByteArray, Int, Int) -> Unit)? = null
    /** Cursor state machine; see SessionCursors. */
    private val cursors = SessionCursors(binding::cursorAfter)

    /**
     * Power-of-two downsample factor chosen when the bitmap was sized; every decode passes it as
     * inSampleSize so decoded stripes match the smaller bitmap.
     */
    private var jpegSample = 1

    /** True when single-finger touch drives the remote pointer relatively. */
    var touchpadMode = false
        private set

    private val frameCb = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!looping) return
            // Drain frames delivered since the last vsync. pullFrame() returns false
            // when no frame is ready; the loop keeps running so video resumes as soon
            // as frames flow again. Draining is bounded to ~4ms and 4 frames per vsync
            // so a deep backlog doesn't stall the display thread.
            val drainDeadline = System.nanoTime() + 4_000_000L
            var pulled = 0
            // Rechecking looping lets a stopLoop made during a pull, for instance from
            // onH264Detected, end the drain at once.
            while (pulled < 4 && looping && pullFrame()) {
                pulled++
                if (System.nanoTime() >= drainDeadline) break
            }
            // Repaint only when a frame landed or the cursor state changed.
            if (cursors.poll() || pulled > 0) invalidate()
            // Reposting every vsync keeps polling while idle; stopLoop both clears looping and
            // removes a pending post, so either one ends the loop.
            if (looping) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Touch slop in pixels decides when a press turns into a drag rather than a tap.
     */
    private val drag = RemoteDrag(pointer, ViewConfiguration.get(context).scaledTouchSlop.toFloat())

    /** Emit a click at the remote's current pointer position. */
    fun clickButton(buttons: Int) = pointer.clickButton(buttons)

    /** Emit a mouse-wheel notch at the remote's current pointer position. */
    fun scroll(direction: Int) = pointer.scroll(direction)

    /**
     * The guard keeps repeated calls from posting a second callback, which would pull frames twice
     * per vsync.
     */
    fun startLoop() {
        if (looping) return
        looping = true
        Choreographer.getInstance().postFrameCallback(frameCb)
    }

    /** Release any in-flight drag/hold state so a held button cannot stick. */
    fun cancelPointer() = drag.cancel()

    /**
     * Cancelling first sends any pending button release through the binding before polling stops.
     */
    fun stopLoop() {
        cancelPointer()
        looping = false
        Choreographer.getInstance().removeFrameCallback(frameCb)
    }

    /** Current remote resolution; (0,0) until the first frame arrives. */
    fun remoteSize(): Pair<Int, Int> = sw to sh

    /** Snap the viewport straight back to identity (no zoom/pan). */
    fun resetView() {
        viewport.reset()
        invalidate()
    }

    // false = no frame ready — caller keeps the loop alive.
    private fun pullFrame(): Boolean {
        // A throw or a null from binding.frame() both count as no frame ready.
        val bytes = runCatching { binding.frame() }.getOrNull() ?: return false
        return paintFrame(bytes)
    }

    /**
     * Validate a raw stream frame, size the screen bitmap on the first frame or a
     * resize, and blit the decoded image into it. Returns false if the frame was
     * rejected (short, bad magic, zero or negative dimensions, H.264) or decoded to nothing.
     *
     * Header layout (big-endian): magic at 0; stripe x, y, w, h at 8..20; remote
     * width/height at 24/28; flags at 32 (bit 0 = keyframe); codec at 33; image
     * data from 34.
     */
    internal fun paintFrame(b: ByteArray): Boolean {
        // Rejecting anything under 40 bytes before reading keeps every fixed-offset header read
        // below in bounds.
        if (b.size < 40) return false
        if (u32(b, 0) != 0x515A4652) return false // bad magic
        val sx = u32(b, 8); val sy = u32(b, 12); val sWidth = u32(b, 16); val sHeight = u32(b, 20)
        val fw = u32(b, 24); val fh = u32(b, 28)
        val isKey = b[32].toInt() and 0x01 != 0
        val codec = b[33].toInt() and 0xFF
        val hdrLen = 34
        // An empty (or negative) stripe or remote size carries nothing.
        if (sWidth <= 0 || sHeight <= 0 || fw <= 0 || fh <= 0) return false

        // H.264 frames can't be decoded here; hand them to the host instead.
        if (codec == 2) {
            screen = null
            onH264Detected?.invoke(b, fw, fh)
            return false
        }

        // Allocate (or re-dimension) the screen bitmap when the remote size changes.
        // The decode is downsampled when a full-resolution ARGB_8888 bitmap would
        // exceed a sixth of the heap.
        if (screen == null || sw != fw || sh != fh) {
            // Example: with a 256 MiB heap limit the budget is about 44.7 MB; a 7680x4320 desktop
            // needs 132.7 MB, so div doubles to 2 (33.2 MB) and the bitmap becomes 3840x2160.
            var div = 1
            val budget = Runtime.getRuntime().maxMemory() / 6
            while (fw.toDouble() * fh * 4 / (div.toDouble() * div) > budget) div *= 2
            jpegSample = div
            // Ceiling division, so an odd width such as 1921 at div 2 gives 961 and no edge column
            // is lost.
            val dw = (fw - 1) / div + 1
            val dh = (fh - 1) / div + 1
            screen = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888).also {
                // Filled black so areas no stripe has covered yet show black rather than
                // transparent.
                Canvas(it).drawColor(Color.BLACK)
            }
            // sw and sh change only here, once a bitmap matching the new size exists.
            sw = fw
            sh = fh

            // Drop drag, pointer and viewport state from the old desktop.
            drag.cancel()
            pointer.reset(sw, sh)
            viewport.reset()
        }
        val dst = screen!!

        // Undecodable data yields null (or throws); skip the frame rather than crash.
        val jpeg: Bitmap? = runCatching {
            // inSampleSize matches the bitmap's downsample, so the decoded stripe is already close
            // to its drawn size.
            val opts = BitmapFactory.Options().apply { inSampleSize = jpegSample }
            BitmapFactory.decodeByteArray(b, hdrLen, b.size - hdrLen, opts)
        }.getOrNull()
        if (jpeg == null) return false
        // Stripe origin (sx,sy) is in remote coords; the canvas scale maps remote
        // coords onto this bitmap, which is smaller when jpegSample > 1. A keyframe
        // covering the whole desktop fills the bitmap.
        val canvas = Canvas(dst)
        // Example: a 3840-wide bitmap for a 7680-wide desktop gives pxScale 0.5, so a stripe at
        // remote x 1000 lands at bitmap x 500.
        val pxScale = dst.width.toFloat() / sw
        val pyScale = dst.height.toFloat() / sh
        canvas.scale(pxScale, pyScale)
        if (isKey && sx == 0 && sy == 0 && sWidth == fw && sHeight == fh) {
            canvas.drawBitmap(jpeg, null, Rect(0, 0, fw, fh), paint)
        } else {
            canvas.drawBitmap(jpeg, null, Rect(sx, sy, sx + sWidth, sy + sHeight), paint)
        }
        // Track which frame is presented so cursor state is matched against the
        // content actually on screen.
        presentedFrame = frameNumber(b)
        jpeg.recycle() // only the blitted `dst` is kept
        return true
    }

    /**
     * Combines four unsigned bytes big-endian; values at or above 2^31 come out negative, and the
     * size check in paintFrame rejects those.
     */
    private fun u32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
        ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    override fun onDraw(canvas: Canvas) {
        // With no frame yet, or after a switch to H.264, the view shows plain black.
        val bmp = screen ?: run { canvas.drawColor(Color.BLACK); return }
        if (width <= 0 || height <= 0) return
        // One transform for the frame and the cursors so they stay aligned under
        // zoom and pan.
        val t = transform(bmp)
        // Destructuring works because FloatArray provides component1 through component5; index 0,
        // the scale, is not needed here.
        val (_, dstX, dstY, dstW, dstH) = t

        canvas.drawColor(Color.BLACK)
        // Clearing first paints the FIT gutter, and any area uncovered by panning, black.
        canvas.drawBitmap(bmp, null, RectF(dstX, dstY, dstX + dstW, dstY + dstH), paint)
        // The lambda samples the screen bitmap's pixel under a view position.
        cursors.draw(canvas, t, pointer, presentedFrame) { x, y ->
            bmp.getPixel(((x - dstX) * bmp.width / dstW).toInt().coerceIn(0, bmp.width - 1),
                          ((y - dstY) * bmp.height / dstH).toInt().coerceIn(0, bmp.height - 1))
        }
    }

    fun setTouchpad(on: Boolean) {
        // Switching modes mid-gesture cancels the gesture and releases a held button, because the
        // drag's start position means different things in the two modes.
        if (on != touchpadMode) drag.cancel()
        touchpadMode = on
        invalidate()
    }

    // Hide the local pointer once the remote cursor can be drawn.
    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon? {
        if (cursors.ready(presentedFrame)) {
            return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL)
        }
        return super.onResolvePointerIcon(event, pointerIndex)
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // Hover before the first frame has no mapping, so it falls through to default handling.
        val bmp = screen ?: return super.onHoverEvent(event)
        val t = transform(bmp)
        if (event.actionMasked != MotionEvent.ACTION_HOVER_MOVE &&
            event.actionMasked != MotionEvent.ACTION_HOVER_ENTER) {
            return super.onHoverEvent(event)
        }
        // Inverts transform by subtracting the drawn left/top and dividing by the scale; type 0 is
        // the same value RemoteDrag sends for plain moves.
        pointer.sendAt((event.x - t[1]) / t[0], (event.y - t[2]) / t[0], 0)
        invalidate()
        return true
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The event is consumed even without a frame, so the rest of the gesture is still
        // delivered to this view.
        val bmp = screen ?: return true
        // The viewport gesture has priority; when it claims an event, any started drag is
        // cancelled so a zoom or pan never also moves the pointer or holds a button.
        if (viewport.handleTouch(e, width, height)) {
            drag.cancel()
            return true
        }
        val t = transform(bmp)
        val rx = (e.x - t[1]) / t[0]
        val ry = (e.y - t[2]) / t[0]
        // Touchpad gain grows with the remote-to-view width ratio.
        val gain = (sw.toFloat() / width.coerceAtLeast(1)).coerceIn(0.5f, 6f) * 0.9f
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // In direct mode only touches on the remote desktop start a drag.
                if (touchpadMode || (rx >= 0f && ry >= 0f && rx < sw && ry < sh)) {
                    drag.down(e.x, e.y, rx, ry, e.eventTime, touchpadMode)
                }
            }
            MotionEvent.ACTION_UP -> {
                // Moving before up makes the final finger position reach the remote ahead of any
                // click or release.
                drag.move(e.x, e.y, rx, ry, gain, e.eventTime)
                drag.up(e.eventTime)
            }
            MotionEvent.ACTION_MOVE -> drag.move(e.x, e.y, rx, ry, gain, e.eventTime)
            MotionEvent.ACTION_CANCEL -> drag.cancel()
        }
        invalidate()
        return true
    }

    /** Remote-coordinate rect (x, y, w, h) currently visible in the view, or null
     *  when nothing is shown or the visible part is smaller than 160x120. */
    fun visibleRemoteRect(): IntArray? {
        val bmp = screen ?: return null
        val vw = width.toFloat(); val vh = height.toFloat()
        if (vw <= 0f || vh <= 0f) return null
        val t = transform(bmp)
        val scale = t[0]; val dstX = t[1]; val dstY = t[2]
        // Inverting the transform at the view's edges gives the visible remote span; left and top
        // stay inside the desktop, and right and bottom are capped at its size.
        val left = ((0f - dstX) / scale).coerceIn(0f, sw - 1f)
        val top = ((0f - dstY) / scale).coerceIn(0f, sh - 1f)
        val right = ((vw - dstX) / scale).coerceIn(0f, sw.toFloat())
        val bottom = ((vh - dstY) / scale).coerceIn(0f, sh.toFloat())
        val w = (right - left).toInt()
        val h = (bottom - top).toInt()
        if (w < 160 || h < 120) return null
        return intArrayOf(left.toInt(), top.toInt(), w, h)
    }

    override fun onDetachedFromWindow() {
        // Stopping the loop before recycling means no later vsync pulls frames into a recycled
        // bitmap.
        stopLoop()
        screen?.recycle()
        screen = null
        super.onDetachedFromWindow()
    }

    enum class FitMode { FILL, FIT }
}
