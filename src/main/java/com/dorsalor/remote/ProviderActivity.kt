/*
 * Hosts one WebView showing a ProviderTarget chosen from the intent extras: first the bundled node
 * page for a provider, then, when that page navigates to a valid selection, a new instance of this
 * activity for the selected target. The WebViewClient keeps main-frame navigation on the target's
 * host and port, serves asset-backed targets from the app's assets, and finishes the activity on a
 * "/viewer" navigation or an off-origin page start. The browser field is shared with the lifecycle
 * methods and cleared once the view is destroyed.
 */
package com.dorsalor.remote

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import java.io.ByteArrayInputStream
import java.io.IOException

class ProviderActivity : Activity() {
    private var browser: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider = WebProvider.values().firstOrNull { it.name == intent.getStringExtra("provider") }
        val requested = provider?.let { ProviderTarget.nodes(it) }
        // The "selection" extra is the raw URL the node page navigated to. It is checked again
        // through selected() here, so an extra that yields no target finishes the activity, just
        // like an unknown provider name.
        val target = if (intent.hasExtra("selection")) requested?.selected(intent.getStringExtra("selection").orEmpty()) else requested
        if (provider == null || target == null) return finish()

        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val back = Button(this).apply {
            text = if (target.managesNodes) "返回" else target.provider.title
            setOnClickListener { finish() }
        }
        val web = WebView(this).apply { browser = this }
        container.addView(back)
        // Height 0 with weight 1 lets the WebView fill the space left below the button.
        container.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(container)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = false
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webChromeClient = WebChromeClient()
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Subframe navigations are cancelled unless they use https. They are not checked
                // against the target's host.
                if (!request.isForMainFrame) return request.url.scheme != "https"
                if (target.managesNodes && target.asset(view.url.orEmpty()) == "nodes/index.html") {
                    val selected = target.selected(url)
                    if (selected != null) {
                        val next = Intent(this@ProviderActivity, ProviderActivity::class.java)
                            .putExtra("provider", provider.name)
                            .putExtra("selection", url)
                        // Without a user gesture, a dialog asks for confirmation. It shows the
                        // remote URL, or a fixed message for asset-backed targets. In both cases
                        // the current page stays, because true is returned.
                        if (request.hasGesture()) startActivity(next) else AlertDialog.Builder(this@ProviderActivity)
                            .setTitle(selected.provider.title)
                            .setMessage(if (selected.assetsDirectory == null) selected.page.toASCIIString() else "使用已选择的信令节点")
                            .setNegativeButton("取消", null).setPositiveButton("打开") { _, _ -> startActivity(next) }.show()
                        return true
                    }
                }
                return when {
                    // For an asset-backed target, allowed URLs load, except path "/viewer", which
                    // closes the activity and is cancelled. For other targets, any allowed URL
                    // loads and the rest are cancelled.
                    target.assetsDirectory != null && target.allowsNavigation(url) -> {
                        if (request.url.path == "/viewer") finish(); request.url.path == "/viewer"
                    }
                    else -> !target.allowsNavigation(url)
                }
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // This also catches page loads that skip shouldOverrideUrlLoading, such as
                // redirects, and closes the activity instead of showing an off-origin page.
                if (!target.allowsNavigation(url)) {
                    view.stopLoading(); finish()
                }
            }

            // Pages of targets with an assets directory are served from the bundled assets.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val url = request.url.toString()
                // The order matters. Off-origin main frames get an empty 404 for every target, and
                // targets without assets then go to the network. Off-origin subresources are
                // blocked only on the node page.
                if (request.isForMainFrame && !target.allowsNavigation(url)) return missing()
                if (target.assetsDirectory == null) return null
                if (!target.allowsNavigation(url)) return if (target.managesNodes) missing() else null
                val asset = target.asset(url) ?: return missing()
                return try {
                    val stream = assets.open(asset)
                    // The MIME type comes from the file extension. js and mjs are forced to
                    // application/javascript, and unknown extensions fall back to
                    // application/octet-stream. Only png is sent without a text encoding.
                    val extension = asset.substringAfterLast('.')
                    val mime = when (extension) {
                        "js", "mjs" -> "application/javascript"
                        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
                    }
                    WebResourceResponse(mime, if (extension == "png") null else "UTF-8", stream)
                } catch (_: IOException) {
                    // An asset path that passes asset() but is not bundled gets the same empty
                    // 404.
                    missing()
                }
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // Clearing the field first keeps onPause, onResume and onDestroy from touching the
                // destroyed view. Returning true keeps the app process alive after the renderer is
                // gone.
                browser = null
                (view.parent as? LinearLayout)?.removeView(view)
                view.destroy()
                Toast.makeText(this@ProviderActivity, "会话页面已关闭，请重新打开", Toast.LENGTH_SHORT).show()
                finish()
                return true
            }
        }
        web.loadUrl(target.page.toASCIIString())
    }

    override fun onPause() { browser?.onPause(); super.onPause() }
    override fun onResume() { super.onResume(); browser?.onResume() }

    override fun onDestroy() {
        browser?.let { view -> (view.parent as? LinearLayout)?.removeView(view); view.stopLoading(); view.destroy() }
        browser = null
        super.onDestroy()
    }

    /**
     * An empty body with status 404, used wherever a request is refused or cannot be served.
     */
    private fun missing() = WebResourceResponse("text/plain", "UTF-8", 404, "Not found", emptyMap(), ByteArrayInputStream(ByteArray(0)))

    companion object {
        // Only the provider extra is set, so the new activity shows that provider's node page.
        internal fun open(context: Context, provider: WebProvider) = context.startActivity(
            Intent(context, ProviderActivity::class.java).putExtra("provider", provider.name)
        )
    }
}
