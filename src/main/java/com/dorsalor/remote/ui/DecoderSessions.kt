/*
 * Keeps the current decode run and its frame queue, and hands the run to a consumer on a single
 * worker thread. start replaces the run only when the dimensions change. attach installs the
 * consumer and schedules the current run. detach stops the run, queues surface release behind any
 * decode still running, then starts a fresh run at the same size, which waits for the next attach.
 */
package com.dorsalor.remote.ui

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One decode run with a bounded frame queue. Runs may be replaced, but there is
 * at most one decoder worker thread.
 */
internal class DecoderSessions {
    class Run(val width: Int, val height: Int) {
        @Volatile var active = true
            internal set
        private val frames = ArrayBlockingQueue<ByteArray>(16)
        internal fun hasCapacity(): Boolean = frames.remainingCapacity() > 0
        /**
         * add throws when all 16 slots are full, so callers check hasCapacity before submitting.
         */
        internal fun offer(frame: ByteArray) { frames.add(frame) }
        fun nextFrame(): ByteArray? = frames.poll(16, TimeUnit.MILLISECONDS)
    }

    /**
     * A core size of 0, a maximum of 1 and an unbounded queue keep all tasks on at most one
     * thread, which idles for up to a second.
     */
    private val worker = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
        LinkedBlockingQueue()) { runnable -> Thread(runnable, "qz-h264-surface") }
    private var run: Run? = null
    private var decode: ((Run) -> Unit)? = null

    fun start(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        run?.let { if (it.width == width && it.height == height) return }
        stop()
        val next = Run(width, height)
        run = next
        schedule(next)
    }

    fun hasCapacity(): Boolean = run?.hasCapacity() ?: false

    fun submit(frame: ByteArray) { run?.offer(frame) }

    /**
     * Clearing active lets a queued task skip a stale run, and a consumer that is already running
     * can see the change through active.
     */
    fun stop() { run?.active = false; run = null }

    fun attach(decode: (Run) -> Unit) {
        this.decode = decode
        run?.let(::schedule)
    }

    /** Surface teardown runs on the same single thread as its codec calls. */
    fun detach(release: () -> Unit) {
        val previous = run
        stop()
        decode = null
        worker.execute(release)
        previous?.let { start(it.width, it.height) }
    }

    private fun schedule(next: Run) {
        val consume = decode ?: return
        worker.execute { if (next.active) consume(next) }
    }
}
