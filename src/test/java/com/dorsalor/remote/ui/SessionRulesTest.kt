/*
 * Exercises the helpers beneath the session screen with no engine or live session. Each object
 * gets recording lambdas in place of its callbacks, and each test compares the recorded sequence
 * with one expected list. Native graphics mode makes Bitmap pixels and PNG encoding real, which
 * the cursor and frame checks need. Some asynchronous parts, the decoder runs, are awaited through
 * a queue and a latch with five-second timeouts.
 */
package com.dorsalor.remote.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import android.view.MotionEvent
import com.dorsalor.remote.testing.AppTestRunner
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The rules under the session screen: keys, touch, viewport, decoder runs, cursors, frames, video values. */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionRulesTest {
    /**
     * Shared by every pointer built in a test, so a test clears it before starting a new sequence.
     */
    private val sent = mutableListOf<String>()
    /**
     * reset gives the pointer its desktop size; a pointer reset to 0×0 records nothing at all.
     */
    private fun pointer(w: Int, h: Int) = RemotePointerPosition { x, y, k, b, a -> sent += "$x,$y,$k,$b,$a" }.apply { reset(w, h) }

    @Test
    fun keyboardMapsKeysChordsAndReleasesHeldOnes() {
        val keys = mutableListOf<String>()
        val texts = mutableListOf<String>()
        val kb = RemoteKeyboard({ c, down -> keys += "$c" + if (down) "+" else "-" }, { texts += it })
        // Each handled down is recorded as host code plus "+": A is 65, 0 is 48, F1 is 112 and
        // left Ctrl is 17.
        listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_CTRL_LEFT)
            .forEach { assertTrue(kb.handle(it, KeyEvent.ACTION_DOWN)) }
        // An unmapped key and an unknown action return false; the up of B, never pressed, still
        // returns true but records nothing.
        assertFalse(kb.handle(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN))
        assertFalse(kb.handle(KeyEvent.KEYCODE_A, -1))
        assertTrue(kb.handle(KeyEvent.KEYCODE_B, KeyEvent.ACTION_UP))
        kb.handle(KeyEvent.KEYCODE_A, KeyEvent.ACTION_UP)
        // Only 16 wraps the tap, since 17 is still held from the hardware key: a modifier already
        // down is neither pressed nor released again.
        kb.modifiers = setOf(16, 17)
        kb.tap(65)
        // With modifiers set, "\n" becomes 13 and "c" becomes 67, each wrapped in 16; "hi" and "1"
        // go to the text callback instead.
        listOf("\n", "c", "hi", "1").forEach(kb::commit)
        kb.modifiers = emptySet()
        // Without modifiers "c" goes as text, and "" sends nothing.
        kb.commit("c"); kb.commit("")
        // release lifts the keys still held in press order (48, 112, 17); the second call adds
        // nothing.
        kb.release(); kb.release()
        assertEquals("65+ 48+ 112+ 17+ 65- 16+ 65+ 65- 16- 16+ 13+ 13- 16- 16+ 67+ 67- 16- 48- 112- 17-", keys.joinToString(" "))
        assertEquals(listOf("hi", "1", "c"), texts)
    }

    @Test
    fun dragAndPointerPosition() {
        val unready = pointer(0, 0)
        // A 0×0 pointer is not ready, so none of these three calls appears in sent.
        unready.sendAt(1f, 1f, 0); unready.clickButton(0); unready.scroll(1)
        val d = RemoteDrag(pointer(100, 50), 10f)
        // A quick tap records three entries at one point with third field 0, 1 and 2; the long
        // press records the same with fourth field 1.
        d.down(0f, 0f, 20f, 10f, 0, false); d.up(100)                          // tap: left click
        d.down(0f, 0f, 30f, 10f, 0, false); d.up(500)                          // long press: right click
        // The move of 5 stays inside the slop and records nothing. The move of 20 leaves it, so
        // the press is recorded at 40 before the move to 60.
        d.down(0f, 0f, 40f, 10f, 0, false); d.move(5f, 0f, 45f, 10f, 1f, 10)   // within the slop
        d.move(20f, 0f, 60f, 10f, 1f, 20); d.up(30)                            // drag with the button held
        // In touchpad mode the relative move ends at 99, the last column of the 100-wide desktop,
        // and the tap records only that move.
        d.down(0f, 0f, 0f, 0f, 0, true); d.move(20f, 0f, 0f, 0f, 2f, 50); d.up(60)  // touchpad: moves only
        // Holding for 500 before moving turns the gesture into a drag: press at 99,10, move to
        // 99,30, and cancel still records the release.
        d.down(0f, 0f, 0f, 0f, 0, true); d.move(0f, 20f, 0f, 0f, 1f, 500); d.cancel() // held first: drags
        assertEquals(listOf("20,10,0,0,0", "20,10,1,0,0", "20,10,2,0,0", "30,10,0,0,0", "30,10,1,1,0", "30,10,2,1,0",
            "40,10,0,0,0", "40,10,1,0,0", "60,10,0,0,0", "60,10,2,0,0", "99,10,0,0,0", "99,10,1,0,0", "99,30,0,0,0",
            "99,30,2,0,0"), sent)

        sent.clear()
        val p = pointer(1280, 720)
        // The view point is clamped to 0..1279 × 0..719, and the source helpers map those edges to
        // 0 and 1079 on a 1920×1080 source.
        p.sendAt(-5f, 900f, 0)
        assertEquals(0 to 1079, p.sourceX(1920) to p.sourceY(1080))
        p.sendAt(1279.9f, 360f, 0)
        assertEquals(1919, p.sourceX(1920))
        p.sendAt(640f, 0f, 0)
        assertEquals(960, p.sourceX(1920))
        // Scroll and click record at the last point: scroll as third field 3 with amount -2, the
        // right click as press and release with fourth field 1.
        p.scroll(-2); p.clickButton(1)
        assertEquals(listOf("0,719,0,0,0", "1279,360,0,0,0", "640,0,0,0,0", "640,0,3,0,-2", "640,0,1,1,0", "640,0,2,1,0"), sent)
        // A 1×1 pointer maps every point to source column 0.
        assertEquals(0, pointer(1, 1).sourceX(1920))
    }

    @Test
    fun viewportPinchesAndScrolls() {
        var changes = 0
        val scrolls = mutableListOf<Int>()
        val v = RemoteViewport({ changes++ }, { scrolls += it })
        fun on(action: Int, vararg at: Pair<Float, Float>) = v.handleTouch(touch(action, *at), 400, 400)
        // second puts pointer index 1 into the action bits, as POINTER_DOWN and POINTER_UP for a
        // second finger need.
        val (move, second) = MotionEvent.ACTION_MOVE to (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        // A lone finger is not consumed, leaving it to the pointer logic.
        assertFalse(on(MotionEvent.ACTION_DOWN, 100f to 100f))
        assertTrue(on(MotionEvent.ACTION_POINTER_DOWN or second, 100f to 100f, 200f to 100f))
        // Two fingers moving down 50 together give one scroll of -2.
        on(move, 100f to 150f, 200f to 150f)
        assertEquals(listOf(-2), scrolls)
        on(move, 75f to 150f, 225f to 150f)
        assertEquals(listOf(1.5f, 25f, 100f), listOf(v.zoom, v.panX, v.panY))
        // A much wider spread stops the zoom at 4.
        on(move, 0f to 150f, 1000f to 150f)
        assertEquals(4f, v.zoom)
        assertTrue(on(MotionEvent.ACTION_POINTER_UP or second, 0f to 150f, 1000f to 150f))
        // After a pinch, the remaining finger's move and up stay consumed; only a fresh
        // single-finger gesture is passed through again.
        assertTrue(on(move, 0f to 150f) && on(MotionEvent.ACTION_UP, 0f to 150f))
        assertFalse(on(MotionEvent.ACTION_DOWN, 0f to 0f) || on(move, 50f to 0f))
        v.reset()
        assertEquals(listOf(1f, 0f, 0f), listOf(v.zoom, v.panX, v.panY))
        // The change callback ran twice in total, and only the first two-finger move scrolled.
        assertEquals(listOf(2, 1), listOf(changes, scrolls.size))
    }

    @Test
    fun decoderRunsAndRendererLifecycle() {
        val sessions = DecoderSessions()
        val runs = LinkedBlockingQueue<DecoderSessions.Run>()
        // A zero-width start leaves no capacity; a real size is remembered until a consumer
        // attaches.
        sessions.start(0, 10)
        assertFalse(sessions.hasCapacity())
        sessions.start(320, 200)
        sessions.attach { runs.put(it) }
        val first = runs.poll(5, TimeUnit.SECONDS)!!
        // Restarting at the same size keeps the first run, which then hands out the submitted
        // frame.
        sessions.start(320, 200)
        sessions.submit(byteArrayOf(1))
        assertArrayEquals(byteArrayOf(1), first.nextFrame())
        // A new size deactivates the old run and delivers a new one at 640×400.
        sessions.start(640, 400)
        assertFalse(first.active)
        val second = runs.poll(5, TimeUnit.SECONDS)!!
        assertEquals(640 to 400, second.width to second.height)
        val released = CountDownLatch(1)
        sessions.detach { released.countDown() }
        assertTrue(released.await(5, TimeUnit.SECONDS))
        assertFalse(second.active)
        assertTrue(sessions.hasCapacity())
        // Reattaching after detach builds a fresh run at the last size.
        sessions.attach { runs.put(it) }
        val third = runs.poll(5, TimeUnit.SECONDS)!!
        assertNotSame(second, third)
        assertEquals(640 to 400, third.width to third.height)

        val calls = StringBuilder()
        val life = RendererLifecycle({ calls.append('R') }, { calls.append('P') })
        // Both flags must be true to record R, a repeat records nothing, and false records P.
        // After release, which records P, later updates record nothing.
        life.update(true, false); life.update(true, true); life.update(true, true)
        life.update(false, true); life.update(true, true); life.release(); life.update(true, true)
        assertEquals("RPRP", calls.toString())
    }

    @Test
    fun cursorPacketsAreReadBySequence() {
        val asked = mutableListOf<Long>()
        val packets = ArrayDeque<ByteArray>()
        // The lambda records the sequence it is asked with and hands out the next queued packet,
        // or null when none is queued.
        val cursors = SessionCursors { asked += it; packets.removeFirstOrNull() }
        assertFalse(cursors.poll())
        assertFalse(cursors.ready(1))
        packets += cursor(7, -1)
        // Clean -1 is read as 0xFFFFFFFF, so ready(5) is false and ready(0xFFFFFFFF) true.
        assertTrue(cursors.poll())
        assertFalse(cursors.ready(5))
        assertTrue(cursors.ready(0xFFFFFFFFL))
        packets += cursor(8, 3, 2, 2, 0)                 // shape cut short: only the header counts
        assertTrue(cursors.poll())
        // With clean 3, ready holds for 3 but not for 2 or 0.
        assertEquals(listOf(true, false, false), listOf(cursors.ready(3), cursors.ready(2), cursors.ready(0)))
        packets += cursor(9, 3, 1, 1, 0xFF0000FF.toInt())
        assertTrue(cursors.poll())
        // Each poll asks with the last accepted sequence: 0 twice before any packet, then 7 and 8.
        assertEquals(listOf(0L, 0L, 7L, 8L), asked)
        val shot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        cursors.draw(Canvas(shot), floatArrayOf(1f, 0f, 0f, 4f, 4f), pointer(0, 0), 3) { _, _ -> 0 }
        // The one-pixel shape of packet 9 appears as Color.RED at the checked points, while (1, 1)
        // stays clear.
        assertEquals(listOf(Color.RED, Color.RED, 0), listOf(shot.getPixel(2, 2), shot.getPixel(0, 0), shot.getPixel(1, 1)))
    }

    @Test
    fun framesAndVideoValuesAreChecked() {
        val view = RemoteCanvasView(RuntimeEnvironment.getApplication())
        var h264: Pair<Int, Int>? = null
        view.onH264Detected = { _, w, h -> h264 = w to h }
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val good = frame(1, 4, 2, png)
        // A cut-short buffer, a changed first byte, and a zero width are each refused, and the
        // size stays 0×0.
        assertFalse(view.paintFrame(good.copyOf(39)))
        assertFalse(view.paintFrame(good.copyOf().also { it[0] = 0 }))
        assertFalse(view.paintFrame(frame(1, 0, 2, png)))
        assertEquals(0 to 0, view.remoteSize())
        // Codec 2 reports its size through onH264Detected and returns false, as do undecodable
        // image bytes.
        assertFalse(view.paintFrame(frame(2, 4, 2, png)))
        assertEquals(4 to 2, h264)
        assertFalse(view.paintFrame(frame(1, 4, 2, ByteArray(8))))
        assertTrue(view.paintFrame(good))
        assertEquals(4 to 2, view.remoteSize())
        // The frame number is read unsigned, so -2 becomes 0xFFFFFFFE.
        assertEquals(0xFFFFFFFEL, frameNumber(frame(1, 4, 2, png, number = -2)))

        assertEquals(listOf("2.5", "100", "0.5"), listOf(mbps(2500), mbps(100_000), mbps(500)))
        // Rates parse to kbps between 500 and 100000 with at most three decimals; exponents,
        // negatives and blanks give null.
        assertEquals(listOf(2500, 100_000, 500, 1234), listOf("2.5", "100", "0.5", "1.234").map { parseVideoValue(it, rate = true) })
        assertEquals(List(6) { null }, listOf("0.4", "100.001", "2.5555", "1e3", "-1", "").map { parseVideoValue(it, rate = true) })
        // Edges must be whole numbers from 640 to 7680.
        assertEquals(listOf(640, 7680, null, null, null), listOf("640", "7680", "639", "7681", "1.5").map { parseVideoValue(it, rate = false) })
    }

    private fun touch(action: Int, vararg at: Pair<Float, Float>) = MotionEvent.obtain(0, 0, action, at.size,
        Array(at.size) { i -> MotionEvent.PointerProperties().apply { id = i } },
        Array(at.size) { i -> MotionEvent.PointerCoords().apply { x = at[i].first; y = at[i].second } },
        0, 0, 1f, 1f, 0, 0, 0, 0)

    /** A cursor at (2, 2) of a 4x4 desktop, with a w x h RGBA shape when w > 0. */
    private fun cursor(sequence: Long, clean: Int, w: Int = 0, h: Int = 0, vararg rgba: Int) =
        ByteBuffer.allocate(30 + if (w > 0) 8 + rgba.size * 4 else 0).putLong(sequence).putInt(clean)
            .putInt(2).putInt(2).putInt(4).putInt(4).put(1).put(0).apply {
                // The buffer reserves 8 bytes plus 4 per given pixel, so passing fewer pixels than
                // w×h yields a cut-short shape.
                if (w > 0) { putShort(w.toShort()).putShort(h.toShort()).putInt(0); rgba.forEach { putInt(it) } }
            }.array()

    /**
     * A 34-byte header precedes the image: a leading marker, the frame number, two zero ints,
     * width and height twice, a 1 byte and the codec byte.
     */
    private fun frame(codec: Int, w: Int, h: Int, image: ByteArray, number: Int = 1) = ByteBuffer.allocate(34 + image.size)
        .putInt(0x515A4652).putInt(number).putInt(0).putInt(0).putInt(w).putInt(h).putInt(w).putInt(h)
        .put(1).put(codec.toByte()).put(image).array()
}
