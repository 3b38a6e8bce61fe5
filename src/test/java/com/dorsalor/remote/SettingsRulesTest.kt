/*
 * Checks the rules under the settings screen, with an app context from AppTestRunner. It covers
 * how a NodePlan becomes the engine's registration string and mode, and how a plan survives
 * storage, profile export and import. It also covers how Prefs archives plans and repairs bad
 * stored values, and how invitation links encode text and size their QR image. The Prefs tests
 * write raw SharedPreferences entries to reach fallback paths that the setters can't produce.
 */
package com.dorsalor.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorsalor.remote.testing.AppTestRunner
import com.dorsalor.remote.ui.invitationLink
import com.dorsalor.remote.ui.invitationQr
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The rules under the settings jobs: NodePlan, the Prefs the screen edits, invitation links. */
@RunWith(AppTestRunner::class)
class SettingsRulesTest {
    /**
     * A getter, so each use fetches the application context for the test that is running.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val a = ServerNode("a:1", true)
    private val b = ServerNode("b:2", true)
    private val off = ServerNode("c:3", false)

    @Test
    fun nodePlanRegistrationAndMode() {
        // Registration ignores unselected nodes. No selected node gives an empty string, one gives
        // its bare address, and several give a JSON object with the parallel flag. A locked signal
        // replaces all of them.
        assertEquals("", NodePlan(listOf(off), true).registration())
        assertEquals("a:1", NodePlan(listOf(a, off), true).registration())
        assertEquals("""{"nodes":["a:1","b:2"],"parallel":false}""", NodePlan(listOf(a, off, b), false).registration())
        assertEquals("c:3", NodePlan(listOf(a, b), true, lockedSignal = "c:3").registration())
        // Mode precedence expected here: a locked signal beats a forced relay, which beats
        // parallel ("automatic"). "ordered" is left for a plain sequential plan.
        val modes = listOf(
            NodePlan(listOf(a), false, lockedSignal = "a:1", forcedRelay = "r:1"),
            NodePlan(listOf(a), false, forcedRelay = "r:1"), NodePlan(listOf(a), true), NodePlan(listOf(a), false),
        ).map { it.mode }
        assertEquals(listOf("locked_signal", "forced_relay", "automatic", "ordered"), modes)
    }

    @Test
    fun nodePlanStoredExportedAndImported() {
        // Fills every field, including a non-ASCII name, so the storage round trip on the next
        // line compares all of them.
        val plan = NodePlan(listOf(a, off), true, "家", listOf("r:1"), "", "r:1", listOf("pc.lan"))
        assertEquals(plan, NodePlan.fromStorage(JSONObject(plan.stored().toString())))
        // Stored JSON without parallel or name still loads with defaults. The repeated address
        // keeps only its first, selected entry.
        val bare = NodePlan.fromStorage(JSONObject("""{"nodes":[{"address":"a:1","selected":true},{"address":"a:1","selected":false}]}"""))
        assertEquals(NodePlan(listOf(a), false), bare)
        // Export writes only selected nodes as signals, and the forced relay as the policy with
        // its address.
        val profile = JSONObject(plan.exportProfile())
        assertEquals("[\"a:1\"] forced_relay r:1", "${profile.getJSONArray("signals")} " +
            profile.getJSONObject("policy").let { it.getString("mode") + " " + it.getString("address") })
        // Importing an export restores every field except the unselected node.
        assertEquals(plan.copy(nodes = listOf(a)), NodePlan.imported(plan.exportProfile()))
        // A locked signal survives export even when it is not one of the plan's nodes.
        assertEquals("c:3", NodePlan.imported(plan.copy(lockedSignal = "c:3").exportProfile()).lockedSignal)
        val ordered = """{"name":"n","signals":["a:1"],"relays":[],"policy":{"mode":"ordered"}}"""
        assertEquals(NodePlan(listOf(a), false, "n"), NodePlan.imported(invitationLink(ordered)))
        // Importing a locked_signal policy gives a parallel plan.
        val locked = NodePlan.imported(ordered.replace(""""ordered"""", """"locked_signal","address":"a:1""""))
        assertEquals("a:1 true", "${locked.lockedSignal} ${locked.parallel}")
        // A missing policy and an undecodable link payload both end in JSONException rather than a
        // partly filled plan.
        assertThrows(JSONException::class.java) { NodePlan.imported(ordered.replace(""""policy"""", """"p"""")) }
        assertThrows(JSONException::class.java) { NodePlan.imported("dorsalor://profile/v1/!!") }
    }

    @Test
    fun prefsNodePlanArchivesAndRewritesServer() {
        val prefs = Prefs(ctx)
        // Saving a plan also archives it under its name. With only an unselected node, the derived
        // server is empty.
        prefs.nodePlan = NodePlan(listOf(off), false, "x")
        assertEquals(listOf("x") to "", prefs.savedPlans.map { it.name } to prefs.server)
        // Even with the stored plan corrupt, selectServer replaces it with one selected node and
        // the default name. That plan is archived too, which is why the next list has three names.
        ctx.getSharedPreferences("dorsalor", Context.MODE_PRIVATE).edit().putString("node_plan", "{").apply()
        prefs.selectServer("s:9")
        assertEquals(NodePlan(listOf(ServerNode("s:9", true)), false), prefs.nodePlan)
        prefs.nodePlan = NodePlan(listOf(off, b), false, "b")
        assertEquals(listOf("b", "x", "我的节点") to "b:2", prefs.savedPlans.map { it.name } to prefs.server)
        // Saved plans are read leniently. The "bad" entry and the non-object value are dropped,
        // and the rest come back in name order.
        ctx.getSharedPreferences("dorsalor", Context.MODE_PRIVATE).edit().putString("saved_node_plans",
            """{"z":{"nodes":[],"name":"z"},"m":{"nodes":[],"name":"m"},"bad":{"nodes":[{"address":"x"}]},"n":7}""").apply()
        assertEquals(listOf("m", "z"), prefs.savedPlans.map { it.name })
        // Unknown methods are dropped and the given ones keep their order. Every missing method
        // follows them.
        prefs.methodOrder = listOf("moonlight", "bogus", "rustdesk")
        assertEquals(listOf("moonlight", "rustdesk", "dorsalor", "tailscale", "osmium", "crossdesk"), prefs.methodOrder)
    }

    @Test
    fun prefsVideoFallbacksAndClamps() {
        // Raw preferences let the test set quality and custom values that Prefs must then
        // reconcile.
        val sp = ctx.getSharedPreferences("dorsalor", Context.MODE_PRIVATE)
        val v = Prefs(ctx, "peer")
        fun values() = listOf(v.videoMode, v.maxEdge, v.bitrate, v.fps, v.codecPref, v.encodingQuality)
        // Defaults for this peer: mode 1 with a 1920 edge, 4000 kbps and 30 fps.
        assertEquals(listOf(1, 1920, 4000, 30, 2, 1), values())
        // Raising the shared quality to 2 lifts the edge to 7680 and the bitrate to 8000 without
        // changing the mode.
        sp.edit().putInt("quality", 2).apply()
        assertEquals(listOf(1, 7680, 8000, 30, 2, 2), values())
        // Out-of-range custom values are clamped or replaced: edge 100 becomes 640, 200000 kbps
        // becomes 100000, 45 fps falls back to 30 and codec 9 to 2.
        sp.edit().putBoolean("custom_video", true).putInt("max_edge", 100).putInt("bitrate_kbps", 200_000)
            .putInt("fps", 45).putInt("codec_pref", 9).apply()
        assertEquals(listOf(1, 640, 100_000, 30, 2, 2), values())
        // Setting a mode on this peer overrides the custom values. Mode 0 gives 1280, 2000 kbps,
        // 60 fps and quality 0.
        v.videoMode = 0
        assertEquals(listOf(0, 1280, 2000, 60, 2, 0), values())
        // Mode 7 is clamped to 2, and edge 9000 to 7680.
        v.videoMode = 7; v.maxEdge = 9000
        assertEquals(listOf(2, 7680, 16000, 60, 2, 2), values())
        // The mode is kept per peer, so another peer still reads the default.
        assertEquals(1, Prefs(ctx, "other").videoMode)
    }

    @Test
    fun invitationLinkAndQrSize() {
        // A non-ASCII character checks that the payload round-trips through UTF-8.
        val link = invitationLink("""{"n":"é"}""")
        val payload = link.removePrefix("dorsalor://profile/v1/")
        // The payload uses the URL-safe alphabet with no "=" padding, so it fits into a link
        // without escaping.
        assertTrue(payload.matches(Regex("[A-Za-z0-9_-]+")))
        assertEquals("""{"n":"é"}""", String(Base64.getUrlDecoder().decode(payload)))
        // 2331 one-byte characters still fit, at 768 pixels wide. 1166 "é", which is 2332 bytes in
        // UTF-8, are refused with a message.
        assertEquals(768, invitationQr("dorsalor://" + "a".repeat(2320)).width)
        val tooBig = assertThrows(IllegalArgumentException::class.java) { invitationQr("é".repeat(1166)) }
        assertEquals("配置超过二维码容量，请分享邀请链接或导出文件", tooBig.message)
    }
}
