/*
 * Displays a remote screen's H.264 stream on a TextureView and turns local touch and hover input
 * into remote pointer events. A Choreographer frame callback pulls framed packets from the
 * binding, checks their header, reconfigures everything on a resolution change and submits them to
 * DecoderSessions. decodeLoop, attached once the texture's surface exists, feeds those packets to
 * a MediaCodec that renders straight to that surface. One viewport transform (fit or fill base
 * scale times zoom, centred, plus pan) drives the texture matrix, the cursor overlay and the
 * mapping from view to remote pixels. startLoop posts the callback and stopLoop removes it and
 * stops the sessions.
 */
package com.dorsalor.remote.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.PointerIcon
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * Holds two full-size children: the texture showing decoded video and a transparent cursor overlay
 * drawn above it. binding supplies frames and receives pointer events.
 */
class H264SurfaceView @JvmOverloads constructor(
    context: Context,
    private val binding: SessionBinding = SessionBinding()
) : ViewGroup(context) {
    private val texture = TextureView(context)
    private val cursor = CursorView(context)

    /** 最近一次呈现到 Surface 的帧号（SurfaceTexture 时间戳 / 1000）。 */
    private var presentedFrame = 0L

    private val sessions = DecoderSessions()
    private var outputSurface: Surface? = null
    /**
     * A remote size of 0 means unknown; every coordinate path checks both are positive before
     * dividing or mapping.
     */
    private var videoW = 0
    private var videoH = 0
    /**
     * Gates the frame callback; it also decides whether binding.refresh() is called when the
     * surface comes back.
     */
    private var looping = false
    var fitMode = FitMode.FIT
        private set
    var touchpadMode = true
        private set
    /**
     * The first callback recomputes the matrix after zoom or pan changes; the second routes scroll
     * gestures to the remote pointer.
     */
    private val viewport = RemoteViewport({ updateTransform() }, { scroll(it) })
    /**
     * Each outgoing pointer event bumps the shared sent counter; runCatching keeps a failing
     * binding from throwing into input handling.
     */
    private val pointer = RemotePointerPosition { rx, ry, down, buttons, modifiers ->
        RemoteCanvasView.sentEvents.incrementAndGet()
        runCatching { binding.pointer(rx, ry, down, buttons, modifiers) }
    }
    private val cursors = SessionCursors { binding.cursorAfter(it) }
    private val drag = RemoteDrag(pointer, ViewConfiguration.get(context).scaledTouchSlop.toFloat())

    /** 收到非 H.264 帧时回调。 */
    internal var onJpegDetected: ((ByteArray) -> Unit)? = null

    init {
        setBackgroundColor(Color.BLACK)
        addView(texture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(cursor, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // Sizes the surface buffers to the remote resolution instead of the view size, so
                // the matrix in updateTransform scales from the video's own size.
                if (videoW > 0 && videoH > 0) st.setDefaultBufferSize(videoW, videoH)
                val surf = Surface(st)
                outputSurface = surf
                sessions.attach { session -> decodeLoop(session, surf) }
                if (looping) binding.refresh()
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                val surf = outputSurface
                outputSurface = null
                // The Surface and SurfaceTexture are only released inside the detach callback;
                // returning false tells TextureView not to release the SurfaceTexture itself.
                sessions.detach {
                    surf?.release()
                    st.release()
                }
                return false
            }

            // 每帧呈现后记录帧号并重绘光标层
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
                // SurfaceTexture timestamps are nanoseconds; dividing by 1000 gives microseconds,
                // the unit MediaCodec presentation times use.
                presentedFrame = st.timestamp / 1000
                cursor.invalidate()
            }
        }
    }

    fun cycleFitMode(): FitMode {
        // Toggles between the two modes and drops zoom and pan, because the base scale they were
        // relative to has changed.
        fitMode = if (fitMode == FitMode.FILL) FitMode.FIT else FitMode.FILL
        viewport.reset()
        updateTransform()
        return fitMode
    }

    fun setTouchpad(on: Boolean) {
        // Does nothing if unchanged; otherwise cancels any drag so a gesture begun in one mode is
        // not finished in the other.
        if (touchpadMode == on) return
        drag.cancel()
        touchpadMode = on
        cursor.invalidate()
    }
    fun resetView() {
        viewport.reset()
        updateTransform()
    }

    /** 当前已知的远端分辨率（未配置为 0,0）。 */
    fun remoteSize(): Pair<Int, Int> = videoW to videoH

    /**
     * 当前可视区（非留白）在远端像素坐标系中的矩形 [x, y, w, h]；画布未配置/布局为空或可视区过小返回 null。
     */
    fun visibleRemoteRect(): IntArray? {
        if (videoW <= 0 || videoH <= 0 || width <= 0 || height <= 0) return null
        val (s, tx, ty) = transform()
        // Inverts the transform at the view edges. Example: 1920x1080 video in a 1080x1080 FIT
        // view gives s=0.5625, tx=0, ty=236.25, so top=-420 clamps to 0 and bottom=1500 clamps to
        // 1080, giving [0,0,1920,1080].
        val left = ((0f - tx) / s).coerceIn(0f, (videoW - 1).toFloat())
        val top = ((0f - ty) / s).coerceIn(0f, (videoH - 1).toFloat())
        val right = ((width.toFloat() - tx) / s).coerceIn(0f, videoW.toFloat())
        val bottom = ((height.toFloat() - ty) / s).coerceIn(0f, videoH.toFloat())
        val w = (right - left).toInt()
        val h = (bottom - top).toInt()
        // Areas smaller than 160x120 remote pixels are treated as too small to report.
        if (w < 160 || h < 120) return null
        return intArrayOf(left.toInt(), top.toInt(), w, h)
    }
    fun clickButton(button: Int) = pointer.clickButton(button)
    fun scroll(dir: Int) = pointer.scroll(dir)

    /** 开始解码循环。initial：刚连接时缓存的首帧（可空）。w/h：视频分辨率（已知时传入，以便立刻按正确比例显示）。 */
    fun startLoop(initial: ByteArray? = null, w: Int = 0, h: Int = 0) {
        if (w > 0 && h > 0) {
            videoW = w
            videoH = h
            pointer.reset(w, h)
            texture.surfaceTexture?.setDefaultBufferSize(w, h)
            updateTransform()
        }
        // Runs even when the size is still unknown (0x0), so sessions exist before the first
        // frame.
        sessions.start(videoW, videoH)
        if (initial != null) sessions.submit(initial)
        // Guards against posting a second frame callback.
        if (looping) return
        looping = true
        Choreographer.getInstance().postFrameCallback(frameCb)
    }

    fun cancelPointer() = drag.cancel()
    fun stopLoop() {
        cancelPointer()
        looping = false
        Choreographer.getInstance().removeFrameCallback(frameCb)
        sessions.stop()
    }

    private val frameCb = object : Choreographer.FrameCallback {
        override fun doFrame(t: Long) {
            if (!looping) return
            val start = System.nanoTime()
            var pulled = 0
            // Pulls at most 3 frames per vsync; the first is always tried, later ones only within
            // 2 ms of start. Stops early when sessions have no capacity or nothing was pulled.
            while (pulled < 3 && (pulled == 0 || System.nanoTime() - start < 2_000_000L)) {
                if (!looping || !sessions.hasCapacity() || !pullFrame()) break
                pulled++
            }
            if (cursors.poll()) cursor.invalidate()
            if (pulled > 0) invalidate()
            // Re-posts itself every frame while looping, so stopLoop only has to clear the flag
            // and remove the callback.
            if (looping) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    private fun pullFrame(): Boolean {
        val b = binding.frame() ?: return false
        // Rejects packets under 40 bytes or without the expected magic value at offset 0; width
        // and height sit at offsets 24 and 28, the codec type at 33.
        if (b.size < 40 || u32(b, 0) != 0x515A4652) return false
        if ((b[33].toInt() and 0xFF) != 2) { // 非 H.264 帧交由 onJpegDetected 处理
            onJpegDetected?.invoke(b)
            return false
        }
        val w = u32(b, 24); val h = u32(b, 28)
        if (w <= 0 || h <= 0) return false
        // On a new resolution the drag, pointer mapping, buffer size and decoder session are all
        // reset before the frame is submitted, so the frame decodes at its own size.
        if (w != videoW || h != videoH) {
            videoW = w; videoH = h
            drag.cancel()
            pointer.reset(w, h)
            cursor.invalidate()
            texture.surfaceTexture?.setDefaultBufferSize(w, h)
            sessions.start(w, h)
            updateTransform()
        }
        sessions.submit(b)
        return true
    }

    /**
     * Reads a big-endian 32-bit value; bytes 00 00 07 80 give 1920.
     */
    private fun u32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    private fun decodeLoop(session: DecoderSessions.Run, surface: Surface) {
        var codec: MediaCodec? = null
        try {
            val info = MediaCodec.BufferInfo()
            var pending: ByteArray? = null
            while (session.active) {
            // The codec is created lazily at the session's size; on failure it retries every 50 ms
            // until the session ends.
            if (codec == null) {
                codec = startDecoder(session.width, session.height, surface)
                if (codec == null) {
                    Thread.sleep(50)
                    continue
                }
            }
            val c = codec
            try {
                // A frame the codec could not accept last time is retried before a new one is
                // taken.
                val au = pending ?: session.nextFrame()
                if (!session.active) break
                var inWait = 0L
                if (au != null) {
                    // A timeout of 0 polls without blocking; a negative index means no input
                    // buffer is free.
                    val idx = c.dequeueInputBuffer(0)
                    if (idx < 0) {
                        // 解码器繁忙，保留此帧下次重试
                        pending = au
                    } else {
                        // 跳过 34 字节帧头，直接把载荷拷入输入缓冲
                        pending = null
                        val buf = checkNotNull(c.getInputBuffer(idx))
                        // Frames reach here only through pullFrame, whose 40-byte minimum keeps
                        // au.size - 34 positive.
                        buf.clear(); buf.put(au, 34, au.size - 34)
                        c.queueInputBuffer(idx, 0, au.size - 34, frameNumber(au), 0)
                    }
                }
                // 有待送入的 AU 时等待输出 5ms，让解码器腾出输入缓冲
                if (pending != null) inWait = 5000L
                // 取尽已解出的输出帧：首帧直接呈现，其余只呈现最新一帧，中间帧释放不显示。
                var newest = -1
                var presented = false
                var wait = inWait
                while (true) {
                    // Only the first dequeue may wait (5000 µs when a frame is pending); later
                    // ones return at once, so draining never blocks.
                    val oi = c.dequeueOutputBuffer(info, wait)
                    wait = 0
                    if (oi >= 0) {
                        if (!presented) { // 首个输出帧直接呈现
                            c.releaseOutputBuffer(oi, true)
                            presented = true
                        } else {
                            // Example: outputs A, B and C ready at once: A is rendered, B is
                            // dropped when C arrives, and C is rendered after the loop.
                            if (newest >= 0) c.releaseOutputBuffer(newest, false)
                            newest = oi
                        }
                        continue
                    }
                    // Format and buffer-set changes need no action here; any other negative index,
                    // such as try-again-later, ends the drain.
                    if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                        oi == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                    ) continue
                    break
                }
                if (newest >= 0) c.releaseOutputBuffer(newest, true)
            } catch (e: Exception) {
                if (e is InterruptedException) throw e // 交给外层处理中断并退出
                // 解码/送帧异常：当前 AU 不再重试并重建解码器
                pending = null
                Log.w("QZ-H264", "解码异常", e)
                // Clearing codec makes the next iteration build a fresh decoder at the session's
                // current size.
                stopDecoder(c); codec = null
            }
            }
        } catch (_: InterruptedException) {
            // 线程被中断时恢复中断标志并退出
            Thread.currentThread().interrupt()
        } finally {
            // Stops whichever codec is still live when the session ends, is interrupted or throws.
            codec?.let(::stopDecoder)
        }
    }

    /** 按给定分辨率创建并启动 H.264 解码器；失败返回 null。 */
    private fun startDecoder(w: Int, h: Int, surface: Surface): MediaCodec? {
        var codec: MediaCodec? = null
        return try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
            // 只在解码器实例确认支持时启用低延迟
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            // Build.VERSION_CODES.R is API 30, where KEY_LOW_LATENCY and FEATURE_LowLatency exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                codec.codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency)
            ) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1) // API30+ 硬件低延迟
            }
            // Decoded frames go straight to the texture's surface; no crypto and no
            // decode-to-buffer path.
            codec.configure(format, surface, null, 0)
            codec.start()
            codec
        } catch (e: Exception) {
            // Frees a codec that was created but failed to configure or start.
            codec?.let(::stopDecoder)
            Log.w("QZ-H264", "解码器启动失败", e)
            null
        }
    }

    /** 从 Annex-B 数据中抽取首个 SPS 与 PPS（不含起始码）；缺一则返回 null。 */
    private fun extractCsd(d: ByteArray): Pair<ByteArray, ByteArray>? {
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        var i = 0
        val n = d.size
        while (i + 4 < n) {
            val sc = when {
                d[i].toInt() == 0 && d[i + 1].toInt() == 0 && d[i + 2].toInt() == 0 && d[i + 3].toInt() == 1 -> 4
                d[i].toInt() == 0 && d[i + 1].toInt() == 0 && d[i + 2].toInt() == 1 -> 3
                else -> 0
            }
            if (sc == 0) { i++; continue }
            val s = i + sc
            if (s >= n) break
            val type = d[s].toInt() and 0x1F
            var j = s + 1
            while (j + 3 < n && !(d[j].toInt() == 0 && d[j + 1].toInt() == 0 &&
                    (d[j + 2].toInt() == 1 || (d[j + 2].toInt() == 0 && d[j + 3].toInt() == 1)))
            ) j++
            val e = if (j + 3 < n) j else n
            if (type == 7 && sps == null) sps = d.copyOfRange(s, e)
            if (type == 8 && pps == null) pps = d.copyOfRange(s, e)
            i = j
        }
        return if (sps != null && pps != null) sps to pps else null
    }

    private fun stopDecoder(c: MediaCodec) {
        // Each step is guarded separately so release still runs when stop throws.
        try { c.stop() } catch (_: Exception) {}
        try { c.release() } catch (_: Exception) {}
    }

    // ---- 视口变换 ----

    private fun transform(): FloatArray {
        // Returns [scale, tx, ty, drawW, drawH]; without a known size or layout it returns
        // identity scale and zero offsets.
        val vw = width.toFloat(); val vh = height.toFloat()
        if (videoW <= 0 || videoH <= 0 || vw <= 0f || vh <= 0f) {
            return floatArrayOf(1f, 0f, 0f, 0f, 0f)
        }
        // FILL covers the view and crops; FIT fits inside it with black bars. 1920x1080 in
        // 1080x1920 gives FIT 0.5625 and FILL about 1.778.
        val base = if (fitMode == FitMode.FILL) maxOf(vw / videoW, vh / videoH) else minOf(vw / videoW, vh / videoH)
        val scale = base * viewport.zoom
        val drawW = videoW * scale; val drawH = videoH * scale
        val tx = (vw - drawW) / 2f + viewport.panX
        val ty = (vh - drawH) / 2f + viewport.panY
        return floatArrayOf(scale, tx, ty, drawW, drawH)
    }

    private fun updateTransform() {
        // Needs the texture laid out, since its width and height are divisors below.
        if (videoW <= 0 || videoH <= 0 || texture.width <= 0 || texture.height <= 0) return
        val t = transform()
        texture.setTransform(Matrix().apply {
            // TextureView already stretches the buffer to the view, so the scale is drawn size
            // over texture size; a FIT width of 1080 in a 1080 view gives 1.
            setScale(t[3] / texture.width, t[4] / texture.height)
            postTranslate(t[1], t[2])
        })
        updateCursor()
    }

    private fun updateCursor() {
        if (videoW <= 0) return
        cursor.invalidate()
    }

    /**
     * Both children fill the view; the transform depends on view size, so it is recomputed after
     * every layout.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        texture.layout(0, 0, r - l, b - t)
        cursor.layout(0, 0, r - l, b - t)
        updateTransform()
    }

    override fun onResolvePointerIcon(event: MotionEvent, pointerIndex: Int): PointerIcon? {
        // Hides the system pointer while cursors.ready(presentedFrame) holds, so only the
        // overlay's cursor shows.
        if (cursors.ready(presentedFrame)) return PointerIcon.getSystemIcon(context, PointerIcon.TYPE_NULL)
        return super.onResolvePointerIcon(event, pointerIndex)
    }

    // 悬浮移动时把指针位置发送到远端
    override fun onHoverEvent(event: MotionEvent): Boolean {
        if (videoW <= 0 || videoH <= 0) return super.onHoverEvent(event)
        val t = transform()
        return when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_HOVER_ENTER -> {
                // Remote = (screen - offset) / scale; x=540 with tx=0 and s=0.5625 maps to 960.
                pointer.sendAt((event.x - t[1]) / t[0], (event.y - t[2]) / t[0], 0)
                updateCursor(); true
            }
            else -> super.onHoverEvent(event)
        }
    }

    // 直接映射 + 按分辨率比例的触点增益，远端分辨率越高移动越快。
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Touches are consumed but ignored until the remote size is known.
        if (videoW <= 0 || videoH <= 0) return true
        // Viewport gestures such as zoom or pan win over pointer input and cancel any drag in
        // progress.
        if (viewport.handleTouch(e, width, height)) {
            drag.cancel()
            return true
        }
        val t = transform()
        val rx = (e.x - t[1]) / t[0]
        val ry = (e.y - t[2]) / t[0]
        // Ratio of remote to view width, clamped to 0.5..6 then scaled by 0.9: 1920 over 1080
        // gives about 1.6.
        val touchGain = (videoW.toFloat() / width.coerceAtLeast(1)).coerceIn(0.5f, 6.0f) * 0.9f
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // In direct mode a press outside the picture starts nothing; in touchpad mode any
                // press starts a drag.
                if (touchpadMode || (rx >= 0 && ry >= 0 && rx < videoW && ry < videoH)) {
                    drag.down(e.x, e.y, rx, ry, e.eventTime, touchpadMode)
                }
            }
            MotionEvent.ACTION_MOVE -> drag.move(e.x, e.y, rx, ry, touchGain, e.eventTime)
            // A final move before up makes the release happen at the finger's last position.
            MotionEvent.ACTION_UP -> { drag.move(e.x, e.y, rx, ry, touchGain, e.eventTime); drag.up(e.eventTime) }
            MotionEvent.ACTION_CANCEL -> drag.cancel()
        }
        updateCursor()
        return true
    }

    private inner class CursorView(context: Context) : View(context) {
        private var snapshot: Bitmap? = null
        private var snapshotTransform: FloatArray? = null
        private var snapshotFrame = -1L

        override fun onDraw(c: Canvas) {
            if (videoW <= 0 || videoH <= 0) return
            val t = transform()
            var dirty = false
            var frame: Bitmap? = null
            // The callback gives the colour under a view point; the first call in a draw takes or
            // reuses a snapshot of the video.
            cursors.draw(c, t, pointer, presentedFrame) { x, y ->
                if (!dirty) {
                    dirty = true
                    if (texture.isAvailable && width > 0 && height > 0) {
                        // Keeps the bitmap while it matches the overlay size; a new one resets
                        // snapshotFrame so it must be refilled.
                        val bmp = snapshot.takeIf { it != null && it.width == width && it.height == height }
                            ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                                snapshot?.recycle(); snapshot = it; snapshotFrame = -1
                            }
                        // Reuses the snapshot only if the same frame is shown under the same
                        // transform; otherwise it reads the texture again.
                        if (snapshotFrame == presentedFrame && t.contentEquals(snapshotTransform)) {
                            frame = bmp
                        } else if (texture.getBitmap(bmp) != null) {
                            frame = bmp; snapshotFrame = presentedFrame; snapshotTransform = t
                        }
                    }
                }
                // Clamps the point into the bitmap; with no snapshot the colour is 0.
                frame?.let { it.getPixel(x.toInt().coerceIn(0, it.width - 1), y.toInt().coerceIn(0, it.height - 1)) } ?: 0
            }
            // When no colour was sampled this draw, the bitmap is freed instead of kept.
            if (!dirty) releaseSnapshot()
        }

        private fun releaseSnapshot() {
            snapshot?.recycle(); snapshot = null; snapshotFrame = -1
        }

        override fun onDetachedFromWindow() {
            releaseSnapshot()
            super.onDetachedFromWindow()
        }
    }
    enum class FitMode { FILL, FIT }
}
