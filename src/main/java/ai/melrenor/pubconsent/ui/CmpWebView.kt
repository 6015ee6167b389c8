/*
 * Shows the consent page in a WebView that loads a fixed address and retries on a timer until a
 * response arrives or the attempts run out. newInstance registers the JavaScript bridge and then
 * calls configureWebView, which sets up settings and clients and starts retryLoading. Each attempt
 * posts a timeout on the main-looper handler. When it fires, the page is blanked and a delayed
 * retry is posted through the same timeoutRunnable field, so onJSResponse or onDestroy can cancel
 * whichever one is pending.
 */
package ai.melrenor.pubconsent.ui

import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.WebViewConnectorAPI
import ai.melrenor.pubconsent.utility.CmpLogger
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.annotation.RequiresApi

@SuppressLint("AddJavascriptInterface")
class CmpWebView(context: Context) : WebView(context) {

    /**
     * Holds the single callback currently waiting on timeoutHandler, either a load timeout or a
     * scheduled retry; cancelTimeout removes only this one.
     */
    private var timeoutRunnable: Runnable? = null
    /**
     * Bound to the main looper so timeouts and retries run on the UI thread, where WebView calls
     * must be made.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())

    fun addToParent(container: ViewGroup) {
        // A view can have only one parent and addView throws if it already has one, so the view is
        // first removed from its current container.
        if (parent != null) {
            (parent as ViewGroup).removeView(this)
        }
        container.addView(this)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView(cmpConfig: CmpConfig) {
        this.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        settings.javaScriptEnabled = true
        settings.setCacheMode(WebSettings.LOAD_DEFAULT)
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.databaseEnabled = true
        settings.setGeolocationEnabled(true)
        setLayerType(LAYER_TYPE_HARDWARE, null)

        webChromeClient = CmpWebChromeClient()
        webViewClient = CmpWebViewClient(this.context)
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        retryLoading(cmpConfig, cmpConfig.retryConfig.maxRetries, cmpConfig.retryConfig.retryDelay)
    }

    /**
     * attemptsLeft counts down: with maxRetries 3, loads happen at 3, 2 and 1, and the call with 0
     * reports the error without loading, so a maxRetries of zero or less fails at once. delay is
     * only used after a timeout and is scaled first: delay 1000 with factor 2 waits 2000 ms before
     * the next load, which then passes 2000 on and waits 4000 after its own timeout. toInt drops
     * any fraction.
     */
    private fun retryLoading(cmpConfig: CmpConfig, attemptsLeft: Int, delay: Int) {
        if (attemptsLeft <= 0) {
            CmpLogger.e("All retry attempts failed")
            cmpConfig.callbacks?.onErrorCallback?.onError(
                "Error retrieving the CMP from server."
            )
            return
        }
        this.evaluateJavascript("", null)

        // Clears a callback left by an earlier attempt, so only one timeout is pending per view.
        cancelTimeout()
        val url = "https://cdn.melrenor.ai/prod-android/index.html"
        loadUrl(url)

        timeoutRunnable = Runnable {
            this.evaluateJavascript("", null)
            this.stopLoading()
            CmpLogger.d("Retry Timeout reached")
            this.loadUrl("about:blank") // Force stop the webview loading

            val newDelay: Int =
                (delay * cmpConfig.retryConfig.retriesBackOffFactor).toInt()
            CmpLogger.d(
                "Retrying URL, Attempts left: ${attemptsLeft - 1} with delay of $newDelay")

            // The waiting retry takes the timeout's place, so cancelTimeout removes it too.
            timeoutRunnable = Runnable {
                retryLoading(cmpConfig, attemptsLeft - 1, newDelay)
            }
            timeoutHandler.postDelayed(timeoutRunnable!!, newDelay.toLong())
        }

        CmpLogger.d("Setting timeout CmpWebView")
        timeoutHandler.postDelayed(timeoutRunnable!!, cmpConfig.retryConfig.timeout)
    }

    private fun cancelTimeout() {
        timeoutRunnable?.let { timeoutHandler.removeCallbacks(it) }
    }

    /**
     * Each later attempt is scheduled only by the pending callback, so cancelling it here ends the
     * retry chain.
     */
    fun onJSResponse() {
        cancelTimeout()
    }

    /**
     * The pending callback is removed before destroy so no timeout or retry calls loadUrl on a
     * destroyed view.
     */
    fun onDestroy() {
        this.cancelTimeout()
        this.stopLoading()
        this.clearHistory()
        this.destroy()
    }

    private inner class CmpWebChromeClient : WebChromeClient() {
        override fun onConsoleMessage(cm: ConsoleMessage): Boolean {
            CmpLogger.d(
                "WebView.Console|${cm.messageLevel()}:${cm.message()}")
            return true
        }
    }

    private inner class CmpWebViewClient(private val mContext: Context) : WebViewClient() {

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return url?.let { handleWebViewInteraction(it) } ?: false
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            return handleWebViewInteraction(url)
        }

        /**
         * Returns true, which keeps the WebView on its current page, only when an http or https
         * link was opened in another app; other schemes, and links no app can open, return false
         * and are left to the WebView.
         */
        private fun handleWebViewInteraction(url: String): Boolean {
            return if (isValidScheme(url)) {
                tryOpenBrowser(url)
            } else {
                false
            }
        }

        private fun isValidScheme(url: String): Boolean {
            val uri = Uri.parse(url)
            return uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
        }

        private fun tryOpenBrowser(url: String): Boolean {
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and
            // starting an activity from a non-Activity context requires it.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            return try {
                mContext.startActivity(browserIntent)
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
    }

    companion object {
        fun newInstance(
            context: Context,
            cmpConfig: CmpConfig,
            jsInterface: WebViewConnectorAPI
        ): CmpWebView {
            return CmpWebView(context).apply {
                // The bridge is added before configureWebView starts the first load, because
                // injected objects appear in JavaScript only from the next page load on.
                addJavascriptInterface(jsInterface, "WebViewConnectorAPI")
                configureWebView(cmpConfig)
            }
        }
    }
}
