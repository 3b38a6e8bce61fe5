/*
 * Runs the account flow against an HttpServer on a loopback port that plays the gateway. Its
 * handler logs each request and answers device authorization, token polls scripted through
 * tokenReplies, the account and the device lists; every other path gets 204. Tests either drive
 * MainActivity or compose DirectoryEffects, AccountPanel and AccountDevices around one
 * AccountDirectory. They then wait on UI text or directory state and check the request log. The
 * last test calls accountOrigin and verificationPage directly.
 */
package com.dorsalor.remote.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dorsalor.remote.MainActivity
import com.dorsalor.remote.testing.AppTestRunner
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Account sign-in and devices against a small gateway served in the test on 127.0.0.1: the
 * device-code sign-in, slow_down, refused codes, 401, a bad gateway address, and the origin rules.
 * The sign-in runs from MainActivity; the other cases show the account cards on their own
 * (DirectoryEffects + AccountPanel + AccountDevices).
 */
@RunWith(AppTestRunner::class)
class AccountDirectoryTest {
    // createComposeRule hosts its content in ComponentActivity, which the app manifest doesn't declare.
    @get:Rule(order = 0)
    val register = TestRule { base, _ ->
        object : Statement() {
            // Order 0 makes this run before the compose rule launches its host activity.
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** Errors the token endpoint answers in turn ("" = the access token); pending when empty. */
    private val tokenReplies = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Each entry holds the method, path, Authorization value and body, trimmed, so tests can match
     * a prefix or the whole string.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Volatile because the server's handler thread reads it while the test thread changes it.
     */
    @Volatile private var accountStatus = 200
    /**
     * Port 0 lets the system pick a free port, which origin reads back.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The handler reads origin only when a request arrives, by which time the field below is
        // set.
        createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes().decodeToString()
            requests += "${ex.requestMethod} $path ${ex.requestHeaders.getFirst("Authorization").orEmpty()} $body".trim()
            // Any path not listed, including the logout call, gets 204 with no body.
            val (status, reply) = when (path) {
                "/oauth/device_authorization" -> 200 to """{"device_code":"dc1","user_code":"BCDF-GHJK",
                    "verification_uri":"$origin/device","expires_in":600,"interval":1}"""
                "/oauth/token" -> (if (tokenReplies.isEmpty()) "authorization_pending" else tokenReplies.removeAt(0)).let {
                    // An empty reply means success. Any other text becomes an error body with
                    // status 400.
                    if (it.isEmpty()) 200 to """{"access_token":"t1","token_type":"Bearer"}""" else 400 to """{"error":"$it"}"""
                }
                "/api/account" -> accountStatus to if (accountStatus == 200) """{"account":"ann@example.com"}""" else """{"error":"invalid_token"}"""
                "/api/devices" -> 200 to """{"devices":[{"id":"123456789","name":"Office PC","platform":"Windows","online":true,"last_seen":0},
                    {"id":"987654321","name":"Studio Mac","platform":"macOS","online":false,"last_seen":1767225600}]}"""
                "/api/tailscale/devices" -> 200 to """{"devices":[],"message":"Tailscale is not configured"}"""
                else -> 204 to ""
            }
            val bytes = reply.toByteArray()
            // -1 tells HttpServer that the 204 reply has no body. Other replies send their exact
            // length.
            ex.sendResponseHeaders(status, if (status == 204) -1 else bytes.size.toLong())
            if (status != 204) ex.responseBody.write(bytes)
            ex.close()
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    /**
     * Lazy, so the directory is built on first use inside a test.
     */
    private val directory by lazy { AccountDirectory(RuntimeEnvironment.getApplication()) }

    @After
    fun stop() = server.stop(0)

    /**
     * Shows the cards in a scrolling column with empty callbacks, so only directory state drives
     * them.
     */
    private fun show() = compose.setContent {
        DirectoryEffects(directory)
        Column(Modifier.verticalScroll(rememberScrollState())) {
            AccountPanel(directory)
            AccountDevices(directory, openAccount = {}, fill = {})
        }
    }

    /**
     * 20 s leaves room for the poll delays that slow_down adds.
     */
    private fun await(condition: () -> Boolean) = compose.waitUntil(20_000, condition)

    /**
     * Counts matches instead of asserting one, so zero or several nodes don't throw.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Navigation items are found by the page enum's name used as content description.
     */
    private fun page(page: HomePage) = compose.onNodeWithContentDescription(page.name).performClick()

    private fun signIn(address: String = origin) {
        // Expects exactly one text field on screen, since onNode fails on zero or several.
        compose.onNode(hasSetTextAction()).performTextInput(address)
        compose.onNodeWithText("登录账号").performClick()
    }

    @Test
    fun signInListsDevicesFillsOneAndLogsOut() {
        // The first poll is pending and the second yields the token t1.
        tokenReplies += listOf("authorization_pending", "")
        ActivityScenario.launch(MainActivity::class.java).use {
            page(HomePage.Account)
            signIn()
            await { shown("BCDF-GHJK") }
            await { shown("退出登录") }
            page(HomePage.Devices)
            await { shown("Studio Mac") }
            compose.onAllNodesWithText("ann@example.com")[0].assertExists()
            compose.onNodeWithText("Office PC").assertExists()
            compose.onNodeWithText("Tailscale is not configured").assertExists()
            // The second fill button belongs to the second device listed. Its ID then lands in the
            // first text field of the connect form.
            compose.onAllNodesWithText("填入此设备")[1].performScrollTo().performClick()
            compose.onAllNodes(hasSetTextAction())[0].assert(hasText("987654321"))
            compose.onNodeWithText("对方设备 ID").assertExists()
            // The poll body is form-encoded, hence the escaped colon in the grant type.
            assertTrue(requests.any { it.startsWith("POST /oauth/token") && "device_code=dc1" in it && "grant-type%3Adevice_code" in it })
            assertTrue(requests.contains("GET /api/devices Bearer t1"))
            page(HomePage.Account)
            compose.onNodeWithText("退出登录").performClick()
            await { shown("登录账号") }
            // Logout reaches the gateway carrying the old token.
            assertTrue(requests.contains("POST /api/logout Bearer t1"))
        }
    }

    @Test
    fun slowDownLengthensTheInterval() {
        // slow_down on the first poll, then the token on the second.
        tokenReplies += listOf("slow_down", "")
        show()
        signIn()
        await { directory.deviceCode.isNotEmpty() }
        val start = compose.mainClock.currentTime
        await { directory.token.isNotEmpty() }
        // One interval (1 s) before the first poll, then 1 + 5 s after slow_down; delays run on mainClock.
        assertTrue(compose.mainClock.currentTime - start >= 7_000)
        // Exactly two polls: the slow_down one and the one that got the token.
        assertEquals(2, requests.count { it.startsWith("POST /oauth/token") })
    }

    @Test
    fun expiredOrDeniedCodeClearsTheChallenge() {
        show()
        listOf("expired_token", "access_denied").forEachIndexed { round, reason ->
            tokenReplies += reason
            // Later rounds only tap the button again, reusing the address typed in the first
            // round.
            if (round == 0) signIn() else compose.onNodeWithText("登录账号").performClick()
            // Waits until the challenge is cleared and this round's poll has been counted.
            await { directory.deviceCode.isEmpty() && requests.count { it.startsWith("POST /oauth/token") } == round + 1 }
            compose.onNodeWithText("授权已失效，请重新获取授权码。").assertExists()
            compose.onNodeWithText("登录账号").assertExists()
        }
    }

    @Test
    fun unauthorizedClearsTheLogin() {
        tokenReplies += ""
        // Signs in and loads devices directly, without UI, to reach a logged-in state.
        runBlocking {
            directory.requestDeviceCode(origin)
            directory.poll(directory.deviceCode)
            directory.refreshDevices()
        }
        assertEquals(listOf("123456789", "987654321"), directory.devices.map { it.id })
        // From here the account endpoint answers 401. Showing the cards is then expected to clear
        // the token and the devices.
        accountStatus = 401
        show()
        await { directory.token.isEmpty() }
        compose.onNodeWithText("授权已过期，请重新登录。").assertExists()
        assertTrue(directory.devices.isEmpty())
    }

    @Test
    fun invalidGatewayAddressGivesNotice() {
        show()
        // Plain HTTP to a non-loopback host is refused before any request is sent.
        signIn("http://gateway.example.com")
        compose.onNodeWithText("请输入有效的 HTTPS 网关地址。").assertExists()
        assertTrue(requests.isEmpty())
    }

    @Test
    fun originAndVerificationPageRules() {
        // Each accepted origin is trimmed and reduced to scheme, host and port with a trailing
        // slash. Plain HTTP passes only for loopback hosts.
        mapOf(
            "https://gw.example.com" to "https://gw.example.com/",
            " https://gw.example.com:8443/ " to "https://gw.example.com:8443/",
            "http://127.0.0.1:8080" to "http://127.0.0.1:8080/",
            "http://localhost" to "http://localhost/",
            "http://[::1]:9000/" to "http://[::1]:9000/",
        ).forEach { (typed, bare) -> assertEquals(bare, accountOrigin(typed).toString()) }
        // Refused: plain HTTP elsewhere, other schemes, no scheme, user info, any path, query or
        // fragment, and port 0.
        listOf(
            "http://gw.example.com", "ftp://gw.example.com", "gw.example.com", "https://user@gw.example.com",
            "https://gw.example.com/api", "https://gw.example.com/?a=1", "https://gw.example.com/#x", "https://gw.example.com:0",
        ).forEach { typed -> assertThrows(typed, IllegalArgumentException::class.java) { accountOrigin(typed) } }
        val base = URI("https://gw.example.com/")
        // A relative page resolves against the origin. An absolute page must share the origin's
        // scheme, host and port, and protocol-relative pages are refused.
        assertEquals("https://gw.example.com/device", verificationPage(base, "/device").toString())
        assertEquals("https://gw.example.com/device?user_code=X", verificationPage(base, "https://gw.example.com/device?user_code=X").toString())
        listOf("https://evil.example.com/device", "http://gw.example.com/device", "//evil.example.com/device", "https://gw.example.com:444/device")
            .forEach { page -> assertThrows(page, IllegalArgumentException::class.java) { verificationPage(base, page) } }
    }
}
