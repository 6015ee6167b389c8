/*
 * Shows a consent WebView by launching a separate activity instead of a dialog or fragment. show
 * builds a CmpWebView whose connector listener reacts to script events: onShowUI starts
 * CmpActivity, while finish or error tears everything down through dismiss. The WebView and
 * activity are kept in companion fields shared across instances, and dismiss clears both.
 */
package ai.melrenor.pubconsent.ui.view

import ai.melrenor.pubconsent.CmpAppEventListenerInterface
import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.WebViewConnectorAPI
import ai.melrenor.pubconsent.WebViewExecutionReason
import ai.melrenor.pubconsent.ui.CmpWebView
import ai.melrenor.pubconsent.ui.support.CmpActivity
import ai.melrenor.pubconsent.utility.CmpLogger
import ai.melrenor.pubconsent.utility.handleWebViewException

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup

import java.lang.ref.WeakReference

internal class CmpViewActivityStrategy : CmpViewStrategy {

    override fun show(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        try {
            initializeWebView(context, cmpConfig, reason)
        } catch (e: RuntimeException) {
            handleWebViewException(e)
        }
    }

    private fun initializeWebView(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        cmpWebView = CmpWebView.newInstance(
            context,
            cmpConfig,
            WebViewConnectorAPI(context, cmpConfig, reason, object : CmpAppEventListenerInterface {
                override fun onShowUI() {
                    // A non-null currentActivity means an activity is already tracked, so a
                    // repeated onShowUI neither starts a second one nor calls onJSResponse.
                    if (currentActivity == null) {
                        val intent = Intent(context, CmpActivity::class.java)
                        context.startActivity(intent)
                        cmpWebView?.onJSResponse()
                    }
                }

                override fun onWebViewExecutionFinished() {
                    cmpWebView?.onJSResponse()
                    onClose()
                }

                override fun onError(error: String) {
                    CmpLogger.e(error)
                    cmpConfig.callbacks?.onErrorCallback?.onError(error)
                    dismiss()
                }
            })
        )
    }

    override fun dismiss() {
        // The activity is held weakly, so get() may return null once it is gone, and finish is
        // then skipped.
        currentActivity?.get()?.finish()
        currentActivity = null
        (cmpWebView?.parent as? ViewGroup)?.removeView(cmpWebView)
        cmpWebView = null
    }

    override fun onClose() {
        dismiss()
    }

    companion object {
        /**
         * These are companion fields, so every instance of this strategy shares them, and each new
         * show overwrites cmpWebView for all.
         */
        var cmpWebView: CmpWebView? = null
        var currentActivity: WeakReference<Activity>? = null
    }
}
