/*
 * Connects MainActivity to a LAN host through the home screen, then exercises the session screen's
 * RemoteView. The tests cover touch and keyboard input, renderer switching, clipboard and file
 * transfer, video settings, and the secondary screen. Once the connection starts, connect() pauses
 * the Choreographer, so frames advance only through frame(), which await, click and type call.
 * quiet() stops the render loop and unpauses it so Compose can idle for snackbar timers. Results
 * are read back by drawing the view into bitmaps and sampling pixels at remote coordinates, and
 * through NativeBridge's cursor snapshot.
 */
package com.dorsalor.remote

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.core.NativeBridge
import com.dorsalor.remote.testing.AppTestRunner
import com.dorsalor.remote.ui.H264SurfaceView
import com.dorsalor.remote.ui.RemoteCanvasView
import com.dorsalor.remote.ui.RemoteView
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.math.min
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * The remote screen, clipboard, files, video settings and secondary screen on the session screen,
 * reached by connecting to the stand-in's Office-PC (320x200) over LAN.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class SessionScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads Engine.instance afresh.
     */
    private val engine get() = Engine.instance

    /**
     * Runs after every test and waits until the engine has left the session, because
     * Engine.instance outlives each activity.
     */
    @After
    fun leave() {
        compose.runOnUiThread { engine.disconnect() }
        await { !engine.inSession.value }
    }

    @Test
    fun remoteScreenTakesTouchKeysAndSwitchesRenderer() {
        val view = connect()
        val canvas = view.getChildAt(0) as RemoteCanvasView
        val surface = view.getChildAt(1) as H264SurfaceView
        click("触控板模式")
        // After the toggle, touchpad mode is off both in the canvas and in the Prefs stored for
        // HOST, so touches map straight to remote coordinates.
        assertFalse(canvas.touchpadMode || Prefs(compose.activity, HOST).touchpad)
        val sent = RemoteView.sentEvents.get()
        // (240.5, 150.5) lies inside remote pixel (240, 150). The down and up pair must raise the
        // sent-event count by exactly 3.
        val (x, y) = toView(view, 240.5f, 150.5f)
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, it, x, y, 0))
        }
        assertEquals(sent + 3, RemoteView.sentEvents.get())
        // The snapshot holds two ints from byte 12, which must be 240 and 150. The fractions were
        // dropped, and byte 29 must be zero.
        val cursor = ByteBuffer.wrap(NativeBridge.nativeCursorAfter(engine.handle(), 0)).apply { position(12) }
        assertEquals(listOf(240, 150), listOf(cursor.int, cursor.int))
        assertEquals(0, cursor.get(29).toInt())

        // The stand-in shades the picture's top band with each text and key press.
        val ime = view.onCreateInputConnection(EditorInfo())
        // The expected shade is advanced with the same formula the host applies. A committed char
        // gives (shade*31 + code) & 0xFF, so shade 0 plus 'a' (97) gives 97. Keys go through
        // key().
        var shade = gray(view)
        ime.commitText("a", 1); shade = (shade * 31 + 'a'.code) and 0xFF
        await { gray(view) == shade }
        ime.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B))
        ime.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B)); shade = key(shade, 66)
        await { gray(view) == shade }
        // Deleting one char before the cursor is expected as key code 8. Ctrl followed by a
        // committed c is expected as key 17, then key 67.
        ime.deleteSurroundingText(1, 0); shade = key(shade, 8)
        await { gray(view) == shade }
        click("Ctrl", text = true)
        ime.commitText("c", 1); shade = key(key(shade, 17), 67)
        await { gray(view) == shade }

        // With a header whose codec byte is 2, paintFrame returns false and the surface view is
        // the one shown. After engine.control(0), the await expects the canvas back and the
        // surface gone.
        compose.runOnUiThread {
            assertFalse(canvas.paintFrame(header(2)))
            assertEquals(View.VISIBLE, surface.visibility)
            assertEquals(View.GONE, canvas.visibility)
            engine.control(0)
        }
        await { canvas.visibility == View.VISIBLE && surface.visibility == View.GONE }
    }

    @Test
    fun clipboardAndFilesTravel() {
        val view = connect()
        val activity = compose.activity
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        // The host's clipboard text arrives after connecting. The open action must appear before
        // the loop is stopped and it is clicked.
        await { clipboard.primaryClip?.getItemAt(0)?.text == "来自 Office-PC 的剪贴板" }
        await { compose.onAllNodesWithText("打开").fetchSemanticsNodes().isNotEmpty() }
        quiet(view)
        click("打开", text = true)
        // The view intent is recorded on the application, not the activity. It carries a content
        // URI under downloads.
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("content://com.dorsalor.remote.files/downloads/welcome.txt", opened.data.toString())

        clipboard.setPrimaryClip(ClipData.newPlainText("t", "本机文本"))
        click("发送剪贴板")
        await { compose.onAllNodesWithText("已发送剪贴板").fetchSemanticsNodes().isNotEmpty() }

        val picked = File(activity.filesDir, "report.txt").apply { writeText("季度报告") }
        click("发送文件")
        // peekNextStartedActivityForResult leaves the request queued. receiveResult answers it
        // with a file URI in filesDir, and the same content must then show up in cacheDir.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        await { compose.onAllNodesWithText("发送 report.txt").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("季度报告", File(activity.cacheDir, "report.txt").readText())
    }

    @Test
    fun videoSettingsStatsAndSecondaryScreen() {
        val view = connect()
        quiet(view)
        await { compose.onAllNodesWithText("kbps", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("对方未授权：音频").assertExists()

        // Applying video settings rescales the stand-in's desktop, which moves its cursor sequence.
        val sequence = ByteBuffer.wrap(NativeBridge.nativeCursorAfter(engine.handle(), 0)).long
        click("视频设置")
        // 100000 lies outside 640–7680, so the range message shows and the apply button is
        // disabled.
        type("最长边（像素）", "100000")
        compose.onNodeWithText("需为 640–7680 的整数").assertExists()
        compose.onNodeWithText("应用").assertIsNotEnabled()
        type("最长边（像素）", "1280")
        // "2.50" is shown as 2.5 Mbps and, once applied, stored in Prefs as 2500.
        type("码率（Mbps）", "2.50")
        compose.onNodeWithText("2.5 Mbps").assertExists()
        // Typing alone changes nothing on the host. Only the apply click produces a newer
        // snapshot.
        assertNull(NativeBridge.nativeCursorAfter(engine.handle(), sequence))
        click("应用", text = true)
        assertNotNull(NativeBridge.nativeCursorAfter(engine.handle(), sequence))
        val prefs = Prefs(compose.activity, HOST)
        assertEquals(1280 to 2500, prefs.maxEdge to prefs.bitrate)

        // After opening and closing the secondary screen, its open action is offered again.
        assertNotNull(view.visibleRemoteRect())
        click("开启副屏")
        click("关闭副屏")
        compose.onNodeWithContentDescription("开启副屏").assertExists()
    }

    /** Connects from the home screen; the renderers poll every vsync, so then frames run only in await. */
    private fun connect(): RemoteView {
        val activity = compose.activity
        // The form is used only after the initialization message has gone.
        await { compose.onAllNodesWithText("正在初始化连接").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("局域网地址").performClick()
        // The fields are taken in order: the first receives HOST and the second receives the other
        // text.
        listOf(HOST, "secret").forEachIndexed { i, text -> compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(text) }
        compose.onNodeWithText("连接").performClick()
        // From here on, frames only run in frame(), so each await step drives exactly one render
        // poll.
        ShadowChoreographer.setPaused(true)
        var view: RemoteView? = null
        await {
            view = find(activity.window.decorView)
            // Ready once the view reports 320x200 and a sampled pixel is no longer black, meaning
            // a frame has been painted.
            view?.let { it.remoteSize() == 320 to 200 && pixel(it, 100.5f, 100.5f) != Color.BLACK } == true
        }
        return view!!
    }

    /** Ends the render loop, so Compose can idle on its own again, and lets the snackbars go. */
    private fun quiet(view: RemoteView) {
        view.stopLoop()
        ShadowChoreographer.setPaused(false)
        frame()
        // Advancing the Compose clock 20 s lets pending snackbars time out.
        compose.mainClock.advanceTimeBy(20_000)
    }

    /**
     * One 20 ms step of the main looper. While the Choreographer is paused, this is how frames
     * run.
     */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Every poll pumps a frame before checking the condition. The wait fails after 10 000 ms.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(10_000) { frame(); condition() }

    /**
     * Searches the view tree depth-first and returns the first RemoteView, or null.
     */
    private fun find(v: View): RemoteView? = v as? RemoteView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    /**
     * text chooses matching by text, otherwise by content description. The frames around scrolling
     * and clicking let the paused UI lay out and react.
     */
    private fun click(label: String, text: Boolean = false) {
        val node = if (text) compose.onNodeWithText(label) else compose.onNodeWithContentDescription(label)
        frame(); node.performScrollTo(); frame(); node.performClick(); frame()
    }

    private fun type(label: String, text: String) {
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
        frame()
    }

    /**
     * Letterboxes the 320x200 remote desktop into the view: it scales by the smaller ratio and
     * centers the result. For example, in a 720x600 view s = min(2.25, 3) = 2.25 and the vertical
     * offset is (600 - 450) / 2 = 75. So (240.5, 150.5) maps to (541.1, 413.6).
     */
    private fun toView(v: View, rx: Float, ry: Float): Pair<Float, Float> {
        val s = min(v.width / 320f, v.height / 200f)
        return (v.width - 320 * s) / 2 + rx * s to (v.height - 200 * s) / 2 + ry * s
    }

    private fun pixel(v: View, rx: Float, ry: Float): Int {
        // Draws the whole view into a new bitmap on every call. The mapped coordinates are
        // truncated to whole pixels.
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val (x, y) = toView(v, rx, ry)
        return shot.getPixel(x.toInt(), y.toInt())
    }

    /** Gray level of the drawn picture's top band, away from the pointer; -1 if not gray. */
    private fun gray(v: View) = pixel(v, 40.5f, 8.5f).let { if (Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it)) Color.red(it) else -1 }

    /**
     * Expected shade after a key. For example, shade 97 with code 66 gives 3007 + 462 + 11 = 3480,
     * and 3480 & 0xFF = 152.
     */
    private fun key(shade: Int, code: Int) = (shade * 31 + code * 7 + 11) and 0xFF

    /**
     * A 40-byte buffer: eight big-endian ints fill bytes 0–31, including the 320 and 200 pairs.
     * Byte 32 is set to 1 and byte 33 to the codec.
     */
    private fun header(codec: Int) = ByteArray(40).also {
        ByteBuffer.wrap(it).putInt(0x515A4652).putInt(9).putInt(0).putInt(0).putInt(320).putInt(200).putInt(320).putInt(200)
        it[32] = 1; it[33] = codec.toByte()
    }

    /**
     * Used as the LAN address when connecting, and passed to Prefs to read the settings stored for
     * it.
     */
    private companion object { const val HOST = "127.0.0.1:21118" }
}
