/*
 * Two helpers bound decoder work per call: one caps frame pulls by count and elapsed time, the
 * other drains codec output so that only the first and newest pictures are rendered.
 */
package com.dorsalor.remote.ui

import android.media.MediaCodec

/**
 * Pulls up to three frames. The first pull always happens; further pulls only
 * while less than 2 ms have passed since the start and the previous pull
 * produced a frame.
 */
internal fun pullAvailableFrames(nowNs: () -> Long, pull: () -> Boolean): Int {
    val started = nowNs()
    var pulled = 0
    // If each clock read advances 1 ms, the time check sees 1 ms and then 2 ms, so only two pulls
    // happen; a false pull stops the loop at once.
    while (pulled < 3 && (pulled == 0 || nowNs() - started < 2_000_000L) && pull()) pulled++
    return pulled
}

/**
 * Drain MediaCodec output without allowing the backlog to become latency.
 * The first decoded picture is rendered at once. Later pictures replace each
 * other: older intermediate ones are dropped without rendering, and the newest
 * one is rendered once the output has nothing more to give.
 */
internal fun drainDecoderOutput(
    initialWaitUs: Long,
    dequeue: (Long) -> Int,
    release: (index: Int, render: Boolean) -> Unit,
) {
    var pending = -1
    var pendingRendered = false
    var waitUs = initialWaitUs
    while (true) {
        val index = dequeue(waitUs)
        // Only the first dequeue may block; later ones poll, so the loop ends as soon as output
        // runs dry.
        waitUs = 0L
        when {
            index >= 0 && !pendingRendered -> {
                release(index, true)
                pendingRendered = true
            }
            index >= 0 -> {
                if (pending >= 0) release(pending, false)
                pending = index
            }
            // Format and buffer notices carry no picture, so draining continues.
            index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> continue
            else -> {
                // Any other negative code ends the drain after rendering the newest held picture,
                // if there is one.
                if (pending >= 0) release(pending, true)
                return
            }
        }
    }
}

/**
 * The frame number of a raw stream frame: the big-endian unsigned 32-bit value at offset 4 of its
 * 34-byte header. Both renderers use it to match cursor packets against the presented frame.
 */
internal fun frameNumber(b: ByteArray): Long =
    ((b[4].toLong() and 0xFF) shl 24) or ((b[5].toLong() and 0xFF) shl 16) or
        ((b[6].toLong() and 0xFF) shl 8) or (b[7].toLong() and 0xFF)
