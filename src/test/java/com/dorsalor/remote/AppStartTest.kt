/*
 * Runs MainActivity under Robolectric with native graphics and checks the screen it shows first. A
 * rule ordered before the Compose rule stores a one-node plan in Prefs, so the plan is in place
 * when the activity launches. The test finds the device ID on screen and pumps the main looper
 * until the engine reports online through that node. It then collects every text in the unmerged
 * semantics tree and saves a PNG of the decor view.
 */
package com.dorsalor.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertIsDisplayed
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorsalor.remote.core.Engine
import com.dorsalor.remote.testing.AppTestRunner
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as the README's start command runs it: MainActivity starts, shows the home
 * screen with this device's ID, the engine starts with the node plan and "online" follows its
 * events. Prints the texts on the first screen and writes target/start.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * Order 0 runs before the Compose rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0)
    val plan = object : ExternalResource() {
        override fun before() {
            Prefs(ApplicationProvider.getApplicationContext()).nodePlan = NodePlan(listOf(ServerNode("127.0.0.1:21116", true)), false)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsHomeScreen() {
        val myId = Prefs(compose.activity).deviceId
        compose.onNodeWithText(myId, substring = true).assertIsDisplayed()
        // Each poll idles the Robolectric main looper by one 16 ms frame, so posted engine events
        // can run, and then reads the online flag. The wait fails after 10 000 ms.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Engine.instance.online.value
        }
        assertEquals("127.0.0.1:21116", Engine.instance.onlineServer.value)
        compose.onNodeWithText("在线").assertIsDisplayed()
        // The unmerged tree keeps texts that merging would fold into parents. walk goes
        // depth-first, listing a node's texts before its children's.
        val texts = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
            walk(root)
        }
        println("first screen: " + texts.joinToString(" | "))
        val decor = compose.activity.window.decorView
        // The decor view's size follows from the w411dp-h891dp qualifier. The output path is
        // relative to the test run's working directory.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/start.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
        assertTrue(texts.any { myId in it })
    }
}
