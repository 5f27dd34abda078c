/*
 * Opens one URL in a full-screen WebView inside the app. start() puts the address into the
 * launching intent, and onCreate reads it back under the same extra key.
 */
package com.pellano.besticky.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows one web page inside the app, for devices with no browser to open it.
 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        /**
         * start() and onCreate must both use this extra key, or the page will not load.
         */
        private const val URL = "url"

        @JvmStatic
        fun start(context: Context, url: String) {
            val intent = Intent(context, WebViewActivity::class.java).putExtra(URL, url)
            // A context that is not an activity, such as the application, has no task to launch
            // into, so the new-task flag is needed there.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // Links followed from the page stay in this view.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // With no URL extra, the view stays blank and nothing fails.
        intent.getStringExtra(URL)?.let { webView.loadUrl(it) }
    }

    override fun onBackPressed() {
        // Back first steps through the page history, and it leaves the activity only when there is
        // no page left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
