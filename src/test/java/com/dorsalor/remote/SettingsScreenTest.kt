/*
 * Drives the settings screen inside MainActivity through Compose test actions and checks what
 * reaches the engine. Each flow edits nodes, methods or invitations, taps apply, and then
 * awaitServer runs the main looper until Engine.instance reports the expected started server.
 * Prefs is read back after the UI acts, to check what was persisted. Each test opens its own
 * activity scenario, and close() shuts it after the test.
 */
package com.dorsalor.remote

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.testing.AppTestRunner
import com.dorsalor.remote.ui.invitationLink
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Node plans, profile sharing and import, connection methods, the Tailscale node, and the web
 * provider and Moonlight entries: the settings screen as MainActivity shows it, over the native
 * stand-in.
 */
@RunWith(AppTestRunner::class)
class SettingsScreenTest {
    /**
     * An empty rule, so activities come from ActivityScenario and the same rule can find nodes in
     * whichever one is open.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun close() { scenario?.close() }

    @Test
    fun nodesAddedSelectedAndApplied() {
        openSettings()
        // Port 0 is refused with a notice, and the list stays empty.
        add("a.test:0")
        compose.onNodeWithText("地址无效，请输入 主机:端口。").assertExists()
        compose.onNodeWithText("还没有节点。").assertExists()
        // A host without a port gets 21116, as the awaited registration shows.
        add("a.test:1000"); add("b.test")
        click("并行（自动）"); click("应用并重启引擎")
        awaitServer("""{"nodes":["a.test:1000","b.test:21116"],"parallel":true}""")
        // Tapping a node's address toggles its selection, so only the other node stays registered.
        click("a.test:1000"); click("应用并重启引擎")
        awaitServer("b.test:21116")
        // Removing the first entry drops the node whose address then disappears.
        compose.onAllNodesWithText("移除")[0].performScrollTo().performClick()
        compose.onNodeWithText("a.test:1000").assertDoesNotExist()
    }

    @Test
    fun lockedSignalReachesEngineAndProfile() {
        openSettings()
        add("a.test:1000"); add("b.test:1001")
        // Locking a signal registers only that address. The engine's desired state and the
        // exported profile both carry it.
        click("锁定信号节点 b.test:1001"); click("应用并重启引擎")
        awaitServer("b.test:1001")
        assertEquals("b.test:1001", Engine.instance.desired?.lockedSignal)
        val policy = JSONObject(Prefs(ctx).nodePlan.exportProfile()).getJSONObject("policy")
        assertEquals("locked_signal b.test:1001", policy.getString("mode") + " " + policy.getString("address"))
    }

    @Test
    fun savedPlanAppliedAgain() {
        openSettings()
        add("a.test:1000"); click("应用并重启引擎")
        awaitServer("a.test:1000")
        // Renaming after the first apply starts a new plan. The applied one stays saved under the
        // default name, which the switch button later restores.
        compose.onNodeWithText("配置名称").performScrollTo().performTextReplacement("备用")
        add("b.test:1001"); click("a.test:1000"); click("应用并重启引擎")
        awaitServer("b.test:1001")
        click("改用 我的节点")
        awaitServer("a.test:1000")
        assertEquals("我的节点", Prefs(ctx).nodePlan.name)
    }

    @Test
    fun invitationLinkAppliedAndBrokenLinkRefused() {
        val profile = """{"version":1,"name":"团队","signals":["a.test:1000","b.test:1001"],"relays":[],"policy":{"mode":"ordered"}}"""
        launch(invitationLink(profile))
        compose.onNodeWithText("团队").assertExists()
        compose.onAllNodesWithText("b.test:1001")[0].assertExists()
        click("应用邀请配置")
        awaitServer("""{"nodes":["a.test:1000","b.test:1001"],"parallel":false}""")
        assertEquals("团队", Prefs(ctx).nodePlan.name)
        // After the activity is recreated, the invitation prompt is not offered again.
        scenario!!.recreate()
        compose.onNodeWithText("应用邀请配置").assertDoesNotExist()
        scenario?.close()
        // This payload can't be imported, so only a notice appears.
        launch("dorsalor://profile/v1/bm90IGpzb24")
        compose.onNodeWithText("邀请链接无法导入", substring = true).assertExists()
    }

    @Test
    fun sectionsFoldedReorderedAndOpened() {
        openSettings()
        // Folding the nodes section hides its apply button.
        click("Dorsalor 节点")
        compose.onNodeWithText("应用并重启引擎").assertDoesNotExist()
        // The drag ends 20 px short of the next row's centre and moves in eight steps. Afterwards
        // the stored order and the layout both keep the dragged row above that row.
        val dy = center("Tailscale") - center("RustDesk") - 20f
        compose.onNodeWithText("RustDesk").performTouchInput {
            down(center)
            repeat(8) { moveBy(Offset(0f, dy / 8)) }
            up()
        }
        val prefs = Prefs(ctx)
        assertEquals(listOf("dorsalor", "rustdesk", "tailscale", "osmium", "crossdesk", "moonlight"), prefs.methodOrder)
        // Folding the one open section leaves no expanded method.
        assertTrue(prefs.expandedMethods.isEmpty())
        assertTrue(center("RustDesk") < center("Tailscale"))
        click("Osmium"); click("打开 Osmium")
        // The open button starts ProviderActivity with the provider's name as the "provider"
        // extra.
        scenario!!.onActivity { shadowOf(it).nextStartedActivity.let { next ->
            assertEquals("${ProviderActivity::class.java.name} OSMIUM", "${next.component?.className} ${next.getStringExtra("provider")}")
        } }
        click("Moonlight")
        compose.onNodeWithText("读取主机标识").performScrollTo().assertExists()
    }

    @Test
    fun tailnetNodeMergedOnResume() {
        openSettings()
        click("Tailscale")
        val field = compose.onNodeWithText("Tailnet 地址（主机:端口）")
        // The space makes this an invalid address.
        field.performScrollTo().performTextInput("desk tailnet")
        click("加入节点并打开 Tailscale")
        compose.onNodeWithText("Tailnet 地址格式不正确，请输入 主机:端口。").assertExists()
        field.performTextReplacement("desk.tailnet.test:21118")
        click("加入节点并打开 Tailscale")
        // Without the app installed, the valid address waits in pendingTailnet.
        compose.onNodeWithText("未安装 Tailscale", substring = true).assertExists()
        assertEquals("desk.tailnet.test:21118", Prefs(ctx).pendingTailnet)
        // Pausing and resuming the activity merges the pending node, restarts the engine with it
        // and clears the pending value.
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        awaitServer("desk.tailnet.test:21118")
        assertNull(Prefs(ctx).pendingTailnet)
    }

    private fun launch(link: String) {
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), ctx, MainActivity::class.java))
    }

    private fun openSettings() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("设置")
        // Waits for the empty registration that the engine gets before any node exists.
        awaitServer("")
    }

    /**
     * Scrolls first, so targets below the visible area can still be clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun add(address: String) {
        compose.onNodeWithText("地址（主机:端口）").performScrollTo().performTextReplacement(address)
        click("添加节点")
    }

    private fun center(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y

    /**
     * Idles the main looper on each check so that posted work runs, and gives up after 5 s.
     */
    private fun awaitServer(server: String) = compose.waitUntil(5_000) {
        shadowOf(Looper.getMainLooper()).idle()
        Engine.instance.startedServer.value == server
    }
}
