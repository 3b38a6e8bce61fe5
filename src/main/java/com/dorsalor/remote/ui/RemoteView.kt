/*
 * Stacks two renderers, a canvas and a hardware-decoder surface, over one SessionBinding and shows
 * only the one that useSurface selects. Each renderer reports when the stream format changes, and
 * the view then swaps visibility, loops and touchpad mode between them. Keys, IME input, buttons
 * and scroll go to whichever renderer is active. A RendererLifecycle starts or stops the active
 * loop as attachment and window visibility change.
 */
package com.dorsalor.remote.ui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicLong

/**
 * Active remote display. Frames are painted onto a software canvas; when the stream carries
 * H.264 the view switches to a hardware-decoded surface, and back to the canvas when JPEG
 * frames show up again.
 */
class RemoteView(context: Context) : FrameLayout(context) {
    private val binding = SessionBinding()
    private val canvas = RemoteCanvasView(context, binding)
    private val surface = H264SurfaceView(context, binding)
    internal val ime = RemoteIme(this, binding)
    /**
     * The lambdas read useSurface only when called, so resuming restarts whichever renderer was
     * last active. refresh reaches the engine only while the session is active.
     */
    private val rendering = RendererLifecycle(
        resume = { if (useSurface) surface.startLoop() else canvas.startLoop(); binding.refresh() },
        pause = { ime.release(); canvas.stopLoop(); surface.stopLoop() },
    )
    private var useSurface = false

    init {
        isFocusableInTouchMode = true
        requestFocus()
        // Blocking descendants keeps focus on this view instead of the child renderers, and with
        // it key events and the input connection.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        addView(canvas, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(surface, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        surface.visibility = View.GONE

        // The surface received a JPEG frame: switch back to the canvas and paint it there.
        surface.onJpegDetected = { jpeg ->
            surface.stopLoop(); surface.visibility = View.GONE; useSurface = false
            // The JPEG that triggered the switch is painted directly, so that frame is shown
            // instead of dropped.
            canvas.visibility = View.VISIBLE; canvas.paintFrame(jpeg); canvas.invalidate()
            canvas.startLoop()
        }
        // H.264 detected: switch to the hardware-decoder surface.
        canvas.onH264Detected = { frame, w, h ->
            if (!useSurface) {
                // The useSurface guard keeps repeated detections from calling startLoop again on a
                // surface that is already running.
                useSurface = true
                canvas.stopLoop(); canvas.visibility = View.GONE; surface.visibility = View.VISIBLE
                // Carry the canvas's touchpad mode over to the surface.
                surface.setTouchpad(canvas.touchpadMode)
                surface.startLoop(frame, w, h)
            }
        }
    }

    override fun onCheckIsTextEditor() = true
    override fun onCreateInputConnection(outAttrs: EditorInfo) = ime.connect(outAttrs)
    /**
     * Key events go to the IME first and reach the default handling only when it returns false.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) = ime.handle(event) || super.onKeyDown(keyCode, event)
    override fun onKeyUp(keyCode: Int, event: KeyEvent) = ime.handle(event) || super.onKeyUp(keyCode, event)

    fun hideKeyboard() {
        context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
    }

    fun showKeyboard() {
        requestFocus()
        // Posted so the soft keyboard is requested after the focus request above.
        post { context.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT) }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // On losing window focus, in-progress pointers are cancelled in both renderers and
        // ime.release runs, the same release the pause callback performs.
        if (!hasWindowFocus) {
            canvas.cancelPointer()
            surface.cancelPointer()
            ime.release()
        } else if (isFocused) {
            // restartInput makes the input method rebuild its connection through
            // onCreateInputConnection.
            context.getSystemService(InputMethodManager::class.java)?.restartInput(this)
        }
    }

    /** The fit mode of the renderer that is currently shown. */
    val fitMode: FitMode get() = if (useSurface) {
        // Each renderer has its own FitMode enum, mapped here to the shared one. Anything other
        // than FILL counts as FIT.
        if (surface.fitMode == H264SurfaceView.FitMode.FILL) FitMode.FILL else FitMode.FIT
    } else {
        if (canvas.fitMode == RemoteCanvasView.FitMode.FILL) FitMode.FILL else FitMode.FIT
    }
    fun setTouchpad(on: Boolean) { canvas.setTouchpad(on); surface.setTouchpad(on) }
    fun cycleFitMode(): FitMode {
        // Cycle both renderers so they stay in step.
        canvas.cycleFitMode(); surface.cycleFitMode(); return fitMode
    }
    fun resetView() { canvas.resetView(); surface.resetView() }
    fun remoteSize(): Pair<Int, Int> = if (useSurface) surface.remoteSize() else canvas.remoteSize()
    fun visibleRemoteRect(): IntArray? = if (useSurface) surface.visibleRemoteRect() else canvas.visibleRemoteRect()
    fun clickButton(button: Int) { if (useSurface) surface.clickButton(button) else canvas.clickButton(button) }
    fun scroll(dir: Int) { if (useSurface) surface.scroll(dir) else canvas.scroll(dir) }

    // Rendering runs only while the view is attached and its window is visible.
    override fun onAttachedToWindow() { super.onAttachedToWindow(); rendering.update(true, windowVisibility == View.VISIBLE) }
    override fun onWindowVisibilityChanged(visibility: Int) { super.onWindowVisibilityChanged(visibility); rendering.update(isAttachedToWindow, visibility == View.VISIBLE) }
    /**
     * update only pauses if rendering was running, so a detach after stopLoop sends no second
     * pause.
     */
    override fun onDetachedFromWindow() { rendering.update(false, false); super.onDetachedFromWindow() }
    /**
     * After this, the lifecycle never resumes, even if the view is attached again.
     */
    fun stopLoop() = rendering.release()

    /**
     * Exposes the same AtomicLong object that RemoteCanvasView holds, not a separate counter.
     */
    companion object { val sentEvents: AtomicLong = RemoteCanvasView.sentEvents }
    enum class FitMode { FILL, FIT }
}
