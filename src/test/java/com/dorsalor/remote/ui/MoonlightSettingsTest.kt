/*
 * Drives MoonlightSettings through a compose rule and calls parseCertificateIdentity directly. The
 * first test reads a host identity, binds the host and checks what lands in the "moonlight" shared
 * preferences. The second walks the launch button through its states: an install offer while
 * nothing resolves, then copying the current address and starting the registered activity, then
 * disabled under a forced relay policy. The third checks the identity text of a fixed certificate
 * and that a non-certificate throws. The two rules depend on their order: registration must come
 * before the compose rule starts its activity.
 */
package com.dorsalor.remote.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dorsalor.remote.testing.AppTestRunner
import java.security.cert.CertificateException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Moonlight: the host identity, binding, and the stream line handed to the Moonlight app. */
@RunWith(AppTestRunner::class)
class MoonlightSettingsTest {
    /**
     * One application context serves the package-manager shadow, the clipboard and the preferences
     * checks.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Order 0 runs before the compose rule at order 1, so ComponentActivity is known to the shadow
     * package manager by the time the compose rule launches it.
     */
    @get:Rule(order = 0)
    val registered = object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun readIdentityAndBindHost() {
        compose.setContent { MoonlightSettings(hosts = listOf("192.168.1.20:47989")) }
        compose.onNodeWithText("读取主机标识").performClick()
        // The confirm button appears only after the identity read finishes, so the test polls for
        // up to five seconds instead of asserting at once.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("确认并绑定").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("CN=Stand-in Sunshine Host", substring = true).assertExists()
        compose.onNodeWithText("确认并绑定").performClick()
        compose.onNodeWithText("主机已绑定").assertExists()
        // Binding writes the chosen host and the identity text, which is the subject line, a
        // newline, "SHA-256 " and the fingerprint.
        val prefs = app.getSharedPreferences("moonlight", Context.MODE_PRIVATE)
        assertEquals("192.168.1.20:47989", prefs.getString("host", null))
        assertTrue(prefs.getString("identity", "")!!.contains("CN=Stand-in Sunshine Host\nSHA-256 "))
    }

    @Test
    fun launchInstallsResolvesOrIsDisabled() {
        // Hosts and policy are snapshot state, so reassigning them later recomposes the same
        // MoonlightSettings with its remembered state intact.
        var hosts by mutableStateOf(listOf("192.168.1.20:47989"))
        var policy by mutableStateOf("automatic")
        compose.setContent { MoonlightSettings(hosts = hosts, policy = policy) }
        // No activity resolves yet, so the button offers to install the app instead of opening it.
        compose.onNodeWithText("安装官方 Moonlight").assertExists()

        val moonlight = ComponentName("com.limelight", "com.limelight.PcView")
        // Registering a launcher-category activity for that package lets the next click resolve
        // and start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(moonlight)
        shadowOf(app.packageManager).addIntentFilterForActivity(moonlight,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // Changing the host list after the first composition checks that the copied address comes
        // from the current list.
        hosts = listOf("192.168.1.21:47989")
        compose.onNodeWithText("选择线路并复制 + 打开").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("已选择局域网线路。\n已复制主机地址 192.168.1.21:47989", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("再次复制 + 打开").assertExists()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("192.168.1.21:47989", clip.getItemAt(0).text.toString())
        // The started intent must name the package registered above.
        assertEquals("com.limelight", shadowOf(app).nextStartedActivity.component?.packageName)

        // Switching the policy alone disables the whole section, including the identity read.
        policy = "forced_relay"
        compose.onNodeWithText("强制指定中继时已禁用 Moonlight", substring = true).assertExists()
        compose.onNodeWithText("读取主机标识").assertIsNotEnabled()
    }

    @Test
    fun certificateIdentity() {
        assertEquals("CN=Test Host\nSHA-256 CD:77:CC:1D:4F:15:E7:25:46:81:04:0A:08:04:B0:90:19:BA:22:95:F4:A4:76:44:A8:69:91:DB:76:A4:A0:FA",
            parseCertificateIdentity(PEM))
        // A PEM wrapper whose body is not a certificate must throw CertificateException rather
        // than return text.
        assertThrows(CertificateException::class.java) { parseCertificateIdentity("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----") }
    }
}

/**
 * trimIndent drops the blank first and last lines of the literal, so the text starts and ends with
 * the armor lines.
 */
private val PEM = """
-----BEGIN CERTIFICATE-----
MIIBgDCCASWgAwIBAgIUFp+wzYD/qrXUWWdhkBELjMwLeswwCgYIKoZIzj0EAwIw
FDESMBAGA1UEAwwJVGVzdCBIb3N0MCAXDTI2MTIxNzAwMjQyOVoYDzIxMjYxMTIz
MDAyNDI5WjAUMRIwEAYDVQQDDAlUZXN0IEhvc3QwWTATBgcqhkjOPQIBBggqhkjO
PQMBBwNCAASVGfgx6pKyMunqQj0mUzNF4MaZ2hiuetOmMdswXv6V3CM30/I+XlRq
iyFY2LBOQtWsSVZHKt9aozxgoWy6qoxPo1MwUTAdBgNVHQ4EFgQUdWCnqYTp8rKA
9G0UlOlK+AUZJ34wHwYDVR0jBBgwFoAUdWCnqYTp8rKA9G0UlOlK+AUZJ34wDwYD
VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEA0cbdMckbXbIRTHY2AOS4
XXUbl0tQmKowHXjXO8s4HgoCIQDw1QzgxJ2PT2g1KngOb8a5CArBbPTp302fCYwM
b8EEDA==
-----END CERTIFICATE-----
""".trimIndent()
