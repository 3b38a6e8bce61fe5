/*
 * Holds a cursor in encoded-frame pixels and sends pointer events at it through the sink. Nothing
 * is sent until reset has supplied a positive width and height. After that, sendAt moves and
 * clamps the cursor, while clickButton and scroll reuse its last position.
 */
package com.dorsalor.remote.ui

/**
 * Touchpad cursor kept in encoded-video coordinates, independent of how the frame is
 * currently presented.
 */
class RemotePointerPosition(private val sink: PointerSink) {
    private var width = 0
    private var height = 0

    var x = 0
        private set
    var y = 0
        private set

    private val ready: Boolean get() = width > 0 && height > 0

    /** Maps a pixel in the encoded frame to the matching pixel in a frame of the captured size. */
    private fun source(pixel: Int, encoded: Int, captured: Int) =
        if (encoded <= 1) 0 else ((pixel.toLong() * (captured - 1) + (encoded - 1) / 2) / (encoded - 1)).toInt()
    /**
     * Scales by (captured - 1) / (encoded - 1) with rounding, so edges map to edges. With encoded
     * 1280 and captured 1920, pixel 1279 gives 1919 and pixel 640 gives 960.
     */
    fun sourceX(sourceWidth: Int) = source(x, width, sourceWidth)
    fun sourceY(sourceHeight: Int) = source(y, height, sourceHeight)

    /** Centers the cursor in a newly sized stream. */
    fun reset(width: Int, height: Int) {
        this.width = width
        this.height = height
        x = width / 2
        y = height / 2
    }

    fun sendAt(rx: Float, ry: Float, kind: Int, button: Int = 0, arg: Int = 0) {
        if (!ready) return
        // Touches outside the frame are clamped to the nearest edge pixel, and that clamped
        // position is kept for later clicks.
        x = rx.toInt().coerceIn(0, width - 1)
        y = ry.toInt().coerceIn(0, height - 1)
        sink.send(x, y, kind, button, arg)
    }

    fun clickButton(button: Int) {
        if (!ready) return
        // A click is kind 1 followed by kind 2 for the same button at the unchanged cursor.
        sink.send(x, y, 1, button, 0)
        sink.send(x, y, 2, button, 0)
    }

    fun scroll(dir: Int) {
        if (ready) sink.send(x, y, 3, 0, dir)
    }
}
