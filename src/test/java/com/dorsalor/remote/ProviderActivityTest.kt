/*
 * Drives ProviderActivity through Robolectric and calls its WebViewClient directly with hand-built
 * requests. The first two tests start the activity with a provider extra. They check which node
 * page it loads, which requests it serves from bundled assets or answers with 404, and which
 * navigations it consumes. The intent it then starts carries the chosen URL and launches a second
 * ProviderActivity, whose page and client are checked in turn. The third test calls
 * ProviderTarget's rules directly: asset mapping, allowed navigation, and which chosen URLs yield
 * a next target.
 */
package com.dorsalor.remote

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import com.dorsalor.remote.testing.AppTestRunner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Web providers: the node page of each web provider, its assets, and the chosen node's page. */
@RunWith(AppTestRunner::class)
class ProviderActivityTest {
    /**
     * Prefix shared by the node page and its assets. Asset requests below are built by appending a
     * path to it.
     */
    private val nodes = "https://nodes.dorsalor.invalid/providers/nodes/"
    /**
     * Percent-encoded, as it appears inside the page fragments below. Fragments are compared raw,
     * so it stays encoded throughout.
     */
    private val signal = "wss%3A%2F%2Fsignal.example.com%3A9099"

    @Test
    fun crossDeskNodePageOpensTheBundledCrossDeskPage() {
        val activity = start(Intent().putExtra("provider", "CROSSDESK"))
        val web = web(activity)
        assertEquals("${nodes}index.html#crossdesk", shadowOf(web).lastLoadedUrl)
        // The activity's content is a LinearLayout with a button first and the WebView second.
        // web() relies on the same layout.
        assertEquals("返回", (web.parent as LinearLayout).getChildAt(0).let { (it as Button).text })
        val client = shadowOf(web).webViewClient
        // A non-null response whose bytes equal the bundled nodes/index.html shows that the page
        // URL maps onto that asset.
        val page = client.shouldInterceptRequest(web, request("${nodes}index.html"))!!
        assertNotEquals(404, page.statusCode)
        assertArrayEquals(activity.assets.open("nodes/index.html").readBytes(), page.data.readBytes())
        // Missing files and parent-directory paths, plain or percent-encoded, each get a response
        // with status 404 rather than null.
        for (path in listOf("missing.js", "../crossdesk/index.html", "%2E%2E/crossdesk/index.html"))
            assertEquals(path, 404, client.shouldInterceptRequest(web, request(nodes + path))!!.statusCode)

        // A gesture-driven link to a foreign host is consumed and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/")))
        assertNull(shadowOf(activity).nextStartedActivity)
        val chosen = "https://nodes.dorsalor.invalid/providers/crossdesk/index.html#server=$signal&mode=sequential"
        // A chosen node page reached without a gesture is consumed too, but it opens a dialog
        // first. Nothing starts until the positive button is clicked and the looper has run.
        assertTrue(client.shouldOverrideUrlLoading(web, request(chosen, gesture = false)))
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        for (button in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE))
            assertEquals(View.VISIBLE, dialog.getButton(button).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        // The next activity receives the chosen URL unchanged as its selection extra.
        assertEquals(chosen, next.getStringExtra("selection"))

        val desk = start(next)
        val deskWeb = web(desk)
        val deskPage = "https://crossdesk.dorsalor.invalid/providers/crossdesk/index.html"
        // The second activity loads the same path and fragment, but on the provider's own host
        // instead of the nodes host.
        assertEquals("$deskPage#server=$signal&mode=sequential", shadowOf(deskWeb).lastLoadedUrl)
        // The page is served from the crossdesk assets, which is checked by a text the page
        // contains.
        val served = shadowOf(deskWeb).webViewClient.shouldInterceptRequest(deskWeb, request(deskPage))!!
        assertTrue(String(served.data.readBytes()).contains("Stand-in for the CrossDesk web client"))
    }

    @Test
    fun osmiumNodePageOpensTheRemoteServer() {
        val activity = start(Intent().putExtra("provider", "OSMIUM"))
        val web = web(activity)
        assertEquals("${nodes}index.html#osmium", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        assertNotEquals(404, client.shouldInterceptRequest(web, request("${nodes}index.html"))!!.statusCode)
        // Both URLs are consumed. The single intent read afterwards must launch the bare server
        // root.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://osmium.example.com/?x=1")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://osmium.example.com/")))
        val next = shadowOf(activity).nextStartedActivity

        val remote = start(next)
        val remoteWeb = web(remote)
        assertEquals("https://osmium.example.com/", shadowOf(remoteWeb).lastLoadedUrl)
        val remoteClient = shadowOf(remoteWeb).webViewClient
        // Inside the remote page, the client returns null, so the WebView loads the resource
        // itself.
        assertNull(remoteClient.shouldInterceptRequest(remoteWeb, request("https://osmium.example.com/app.js")))
        // Same-host navigation stays in the WebView (false). Another host is consumed and starts
        // no activity.
        assertFalse(remoteClient.shouldOverrideUrlLoading(remoteWeb, request("https://osmium.example.com/desk")))
        assertTrue(remoteClient.shouldOverrideUrlLoading(remoteWeb, request("https://example.com/")))
        assertNull(shadowOf(remote).nextStartedActivity)
    }

    @Test
    fun providerTargetRules() {
        // nodes() gives the target for a provider's node page. asset() maps a URL under the nodes
        // prefix to an asset path, or returns null.
        val desk = ProviderTarget.nodes(WebProvider.CROSSDESK)
        assertEquals("nodes/a/b.js", desk.asset("${nodes}a/b.js"))
        // Refused inputs: dot segments, empty segments, percent escapes, plain http, another
        // directory on the same host, and another host with the same path.
        for (url in listOf("${nodes}a/../b.js", "${nodes}a//b.js", "${nodes}a%20b.js", "http://nodes.dorsalor.invalid/providers/nodes/x",
            "https://nodes.dorsalor.invalid/providers/crossdesk/index.html", "https://example.com/providers/nodes/x"))
            assertNull(url, desk.asset(url))

        // An explicit port 443 counts as the same origin. http, another port, user info or another
        // host do not.
        assertTrue(desk.allowsNavigation("https://nodes.dorsalor.invalid:443/x"))
        for (url in listOf("http://nodes.dorsalor.invalid/", "https://nodes.dorsalor.invalid:8443/", "https://u@nodes.dorsalor.invalid/", "https://example.com/"))
            assertFalse(url, desk.allowsNavigation(url))

        val page = "https://nodes.dorsalor.invalid/providers/crossdesk/index.html#"
        // A fragment may carry two server entries. The returned target points at the crossdesk
        // asset directory and keeps the fragment raw.
        val two = desk.selected("${page}server=$signal&server=wss%3A%2F%2F10.0.0.2%3A9100&mode=parallel")!!
        assertEquals("crossdesk", two.assetsDirectory)
        assertEquals("server=$signal&server=wss%3A%2F%2F10.0.0.2%3A9100&mode=parallel", two.page.rawFragment)
        // Each of these is refused: no server, an unknown mode, a repeated mode, an https server,
        // a wss server on another host and port, and an unknown key.
        for (fragment in listOf("mode=parallel", "server=$signal&mode=other", "server=$signal&mode=parallel&mode=sequential",
            "server=https%3A%2F%2Fsignal.example.com", "server=wss%3A%2F%2Fa.invalid%3A1", "server=$signal&x=1"))
            assertNull(fragment, desk.selected(page + fragment))
        // The same path and fragment on another host yield null.
        assertNull(desk.selected("https://example.com/providers/crossdesk/index.html#server=$signal"))

        val osmium = ProviderTarget.nodes(WebProvider.OSMIUM)
        // An OSMIUM selection may use another port and a path. It has no asset directory, so its
        // pages come from the server.
        assertEquals(null, osmium.selected("https://osmium.example.com:8443/app")!!.assetsDirectory)
        // Refused inputs: plain http, a fragment, the node page itself, and another host.
        for (url in listOf("http://osmium.example.com/", "https://osmium.example.com/#x", "${nodes}index.html", "https://a.invalid/"))
            assertNull(url, osmium.selected(url))
        // From the remote target, a page on another host selects nothing further.
        assertNull(osmium.selected("https://osmium.example.com/")!!.selected("https://other.example.com/"))
    }

    /**
     * setup() runs create, start and resume. setClass keeps the intent's extras and points it at
     * ProviderActivity, which also covers intents captured from a previous activity.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(ProviderActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), ProviderActivity::class.java)).setup().get()

    private fun web(activity: ProviderActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).let { (it as LinearLayout).getChildAt(1) as WebView }

    /**
     * A minimal main-frame GET request. gesture defaults to true, so only the dialog case has to
     * turn it off.
     */
    private fun request(url: String, gesture: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
