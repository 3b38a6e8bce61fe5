/*
 * Exercises the home screen's connect flow inside MainActivity. A rule stores a one-node plan
 * before launch; tests then fill the form by method, target and password and wait on the engine's
 * state flows and ConnectionProgressState. until() advances the main looper in 16 ms steps between
 * checks. leave() disconnects and clears the shared progress state so that no test inherits a
 * session. Because Engine.instance is shared, hold() can block its worker to test cancelling a
 * queued connect.
 */
package com.dorsalor.remote.ui

import android.app.AlertDialog
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dorsalor.remote.MainActivity
import com.dorsalor.remote.NodePlan
import com.dorsalor.remote.Prefs
import com.dorsalor.remote.ServerNode
import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.core.Event
import com.dorsalor.remote.testing.AppTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Connecting by device ID and by LAN address, leaving and retrying, LAN devices and refused
 * connections from the home screen, with the native stand-in and stubs/native/hosts.txt.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class HomeFlowTest {
    /**
     * Order 0 so the plan is saved before the compose rule starts MainActivity.
     */
    @get:Rule(order = 0)
    val plan = object : ExternalResource() {
        override fun before() {
            Prefs(ApplicationProvider.getApplicationContext()).nodePlan = NodePlan(listOf(ServerNode(NODE, true)), false)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val engine = Engine.instance

    @After
    fun leave() {
        // Engine.instance outlives the activity, so each test must end out of session.
        engine.disconnect()
        until { !engine.inSession.value }
        // The progress state is shared and would otherwise carry stages into the next test.
        ConnectionProgressState.clear()
    }

    @Test
    fun deviceIdConnectionReachesSession() {
        // Waits for the engine to come online before connecting by device ID.
        until { engine.online.value }
        fill("设备 ID", "123456789", "secret")
        // The IME action on the password field submits the form.
        field(1).performImeAction()
        until { engine.inSession.value }
        assertEquals("123456789", engine.peer.value)
        // A successful connection is remembered as the recent peer.
        assertEquals("123456789", Prefs(compose.activity).recentPeer)
    }

    @Test
    fun lanAddressConnectionReachesSession() {
        fill("局域网地址", "127.0.0.1:21118", "secret")
        click("连接")
        until { engine.inSession.value }
        assertEquals("127.0.0.1:21118", engine.peer.value)
    }

    @Test
    fun formErrorsLeaveEngineUntouched() {
        // Invalid input must leave the engine's target unchanged and start no progress stage.
        val before = engine.connectionTarget
        fill("设备 ID", "12345", "")
        click("连接")
        compose.onNodeWithText("请输入对方的 9 位设备 ID。").assertExists()
        fill("局域网地址", "999.1.1.1:1", "")
        click("连接")
        compose.onNodeWithText("局域网地址格式不正确", substring = true).assertExists()
        assertEquals(before, engine.connectionTarget)
        assertTrue(ConnectionProgressState.stages.isEmpty())
    }

    @Test
    fun failureRetryBackAndCancel() {
        val failures = mutableListOf<String>()
        // Collects on the main thread, which until() drives, so each failure is counted as the
        // looper runs.
        val job = CoroutineScope(Dispatchers.Main.immediate).launch {
            engine.events.collect { if (it is Event.Failed) failures += it.reason }
        }
        // This attempt is expected to fail with a no-response notice.
        fill("局域网地址", "127.0.0.1:9", "secret")
        click("连接")
        until { failures.size == 1 }
        compose.onNodeWithText("局域网直连失败：127.0.0.1:9 没有响应").assertExists()
        compose.onNodeWithText("请核对地址和端口", substring = true).assertExists()
        click("重试")
        // Retry repeats the attempt, which gives a second failure event and a recorded failure in
        // progress.
        until { failures.size == 2 && ConnectionProgressState.failure != null }
        click("返回修改")
        compose.onNodeWithText("连接").assertExists()
        job.cancel()
        // Cancel while the worker is still busy: the queued connect is superseded and never runs.
        fill("局域网地址", "127.0.0.1:21118", "secret")
        // With the worker blocked, the connect stays queued, so the cancel arrives before it runs.
        val busy = hold()
        compose.onNodeWithText("连接").performSemanticsAction(SemanticsActions.OnClick)
        click("取消连接")
        compose.onNodeWithText("正在取消…").assertExists()
        // Releasing the worker lets the superseded connect be dropped. Progress then empties and
        // no session starts.
        busy.countDown()
        until { ConnectionProgressState.stages.isEmpty() }
        compose.onNodeWithText("连接").assertExists()
        assertTrue(!engine.inSession.value)
    }

    @Test
    fun lanDeviceIsListedAndFilled() {
        compose.onNodeWithContentDescription(HomePage.Devices.name).performClick()
        // Waits for the engine's LAN device list and uses its first entry.
        until { engine.lanDevices.value.isNotEmpty() }
        val device = engine.lanDevices.value.first()
        compose.onNodeWithText(device.name).assertExists()
        compose.onNodeWithText("${device.platform} · ${device.addr}").assertExists()
        compose.onNodeWithText("本机所在节点：$NODE").assertExists()
        // Filling a device puts its address into the first field and switches the form to address
        // entry.
        compose.onAllNodesWithText("填入此地址")[0].performClick()
        field(0).assert(hasText(device.addr))
        compose.onNodeWithText("对方地址（主机:端口）", substring = true).assertExists()
    }

    @Test
    fun refusalAsksUnlockThenOnlyNotifiesInCooldown() {
        until { engine.online.value }
        // The wrong password for this ID is expected to raise the unlock dialog.
        fill("设备 ID", "987654321", "wrong")
        click("连接")
        until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // After confirming, the test expects a cooldown notice instead of a new dialog, and a
        // positive remaining cooldown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { compose.onAllNodesWithText("此设备仍在冷却期", substring = true).fetchSemanticsNodes().isNotEmpty() }
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(Prefs(compose.activity).unlockCooldownRemainingMs() > 0)
    }

    /**
     * Each check first runs 16 ms of main-looper time, so delayed posts progress. The limit is 10
     * s.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); condition() }
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]
    /**
     * Waits for initialization to end, then picks the method. Field 0 takes the target and field 1
     * the password.
     */
    private fun fill(method: String, target: String, pwd: String) {
        until { compose.onAllNodesWithText("正在初始化连接").fetchSemanticsNodes().isEmpty() }
        click(method)
        field(0).performTextReplacement(target)
        field(1).performTextReplacement(pwd)
    }
    /** Holds the engine's worker at this point of its queue until the returned latch is released. */
    private fun hold(): CountDownLatch {
        val release = CountDownLatch(1)
        // The 10 s cap means the worker is never blocked for good, even if the latch is not
        // released.
        engine.worker.post { release.await(10, TimeUnit.SECONDS) }
        return release
    }

    /**
     * The stored node's address, which the devices page also shows as this device's node.
     */
    private companion object { const val NODE = "127.0.0.1:21116" }
}
