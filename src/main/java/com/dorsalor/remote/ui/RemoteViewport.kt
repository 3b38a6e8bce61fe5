/*
 * Turns multi-finger touches into zoom, pan and vertical scroll steps. handleTouch keeps state
 * between events: the spread and midpoint anchored when a finger goes down or up, whether the
 * gesture has become a pinch, and how many scroll steps were already reported. Every event must
 * arrive in order, including ACTION_DOWN, so that this state resets at the start of each gesture.
 */
package com.dorsalor.remote.ui

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Shared viewport gesture handling. Renderers feed every MotionEvent into [handleTouch] and read
 * [zoom]/[panX]/[panY] when drawing. [onTransformChanged] fires when a pinch changes the transform.
 * A two-finger drag scrolls until the finger spread crosses the pinch threshold, then it pinches.
 */
class RemoteViewport(private val onTransformChanged: () -> Unit, private val onScroll: (Int) -> Unit) {
    var zoom = 1f
        private set
    var panX = 0f
        private set
    var panY = 0f
        private set
    private var pinching = false
    private var multiTouch = false
    private var span = 0f
    private var focusX = 0f
    private var focusY = 0f
    private var scrollSteps = 0

    fun recenter() { panX = 0f; panY = 0f }

    fun reset() {
        zoom = 1f
        recenter()
    }

    /**
     * Consumes every multi-finger gesture while [multiTouch] stays true until all fingers lift.
     * A gesture turns into pinching (and stays there) once the finger spread changes by more
     * than 12px from the last recorded spread.
     */
    fun handleTouch(event: MotionEvent, width: Int, height: Int): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                multiTouch = false
                pinching = false
                // Returns false so single-finger handling still sees the start of every gesture.
                return false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val handled = multiTouch
                multiTouch = false
                return handled
            }
        }
        // Once a gesture has been multi-touch, a finger left behind keeps being consumed.
        if (event.pointerCount < 2) return multiTouch
        multiTouch = true
        val lifted = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) event.actionIndex else -1
        // When one of two fingers lifts, no pair is left, so nothing is re-anchored.
        if (lifted >= 0 && event.pointerCount == 2) return true
        var first = 0
        // Picks the first two pointers, skipping the lifting one. With three pointers and index 0
        // lifting, the pair is 1 and 2. With index 1 lifting, it is 0 and 2.
        if (first == lifted) first++
        var second = first + 1
        if (second == lifted) second++

        val x0 = event.getX(first)
        val y0 = event.getY(first)
        val x1 = event.getX(second)
        val y1 = event.getY(second)
        val distance = hypot(x0 - x1, y0 - y1)
        val midX = (x0 + x1) / 2f
        val midY = (y0 + y1) / 2f
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (pinching || abs(distance - span) > 12f) {
                    pinching = true
                    // Zoom scales by the spread ratio, clamped to 0.8..4. From zoom 1 and span
                    // 100, a spread of 150 gives 1.5. The span check avoids dividing by a
                    // near-zero spread.
                    val nextZoom = if (span > 1f) (zoom * (distance / span)).coerceIn(0.8f, 4f) else zoom
                    val change = nextZoom / zoom
                    val centerX = width / 2f
                    val centerY = height / 2f
                    // Pan is recomputed so the content under the previous midpoint lands under the
                    // new midpoint after scaling about the view center.
                    panX = midX - centerX - (focusX - centerX - panX) * change
                    panY = midY - centerY - (focusY - centerY - panY) * change
                    zoom = nextZoom
                    span = distance
                    focusX = midX
                    focusY = midY
                    onTransformChanged()
                } else {
                    // Steps are counted from the anchored focusY, which scrolling never moves. A
                    // midpoint 50px below it gives 2 steps, so onScroll(-2) is sent once.
                    val steps = ((midY - focusY) / 24f).toInt()
                    if (steps != scrollSteps) {
                        // Scroll direction is inverted relative to the finger movement.
                        onScroll(-(steps - scrollSteps))
                        scrollSteps = steps
                    }
                }
            }
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                // Re-anchors whenever the finger set changes, so the next move compares against
                // the new pair.
                span = distance
                focusX = midX
                focusY = midY
                scrollSteps = 0
            }
        }
        return true
    }
}
