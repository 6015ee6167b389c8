package ai.melrenor.pubconsent.ui.view

import ai.melrenor.pubconsent.CmpAppEventListenerInterface
import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.WebViewConnectorAPI
import ai.melrenor.pubconsent.WebViewExecutionReason
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.CmpWebView
import ai.melrenor.pubconsent.ui.support.CmpActivity
import ai.melrenor.pubconsent.utility.CmpLogger
import ai.melrenor.pubconsent.utility.handleWebViewException
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference

internal class CmpViewActivityType : CmpViewType {

    /**
     * The companion holds one web view and one activity for all instances, so each show replaces
     * the previous web view.
     */
    companion object {
        var cmpWebView: CmpWebView? = null
        /**
         * Held weakly so this static reference does not keep a finished activity from being
         * collected.
         */
        var currentActivity: WeakReference<CmpActivity>? = null
    }

    override fun show(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        try {
            initializeWebView(context, cmpConfig, reason)
        } catch (e: RuntimeException) {
            handleWebViewException(e)
        }
    }

    private fun initializeWebView(
        context: Context,
        cmpConfig: CmpConfig,
        reason: WebViewExecutionReason
    ) {
        // Callbacks below read the shared cmpWebView when they run, so they act on the most
        // recently created web view.
        cmpWebView = CmpWebView.newInstance(
            context,
            cmpConfig,
            WebViewConnectorAPI(
                context,
                cmpConfig,
                reason,
                object : CmpAppEventListenerInterface {
                    override fun onShowUI() {
                        cmpWebView?.onJSResponse()
                        // Hand the error callback over to CmpActivity
                        CmpActivity.onErrorCallback = cmpConfig.callbacks?.onErrorCallback

                        // The same animation resource is used for both entering and exiting.
                        val options = ActivityOptions.makeCustomAnimation(
                            context,
                            CmpUIConfig.windowAnimations,
                            CmpUIConfig.windowAnimations
                        )
                        val intent = Intent(context, CmpActivity::class.java)
                        context.startActivity(intent, options.toBundle())
                    }

                    override fun onWebViewExecutionFinished() {
                        cmpWebView?.onJSResponse()
                        this@CmpViewActivityType.onClose()
                    }

                    override fun onError(error: String) {
                        CmpLogger.e(error)
                        cmpConfig.callbacks?.onErrorCallback?.onError(error)
                        this@CmpViewActivityType.dismiss()
                    }
                },
            )
        )
    }

    /**
     * Dismisses the activity.
     */
    override fun dismiss() {
        currentActivity?.get()?.closeActivity()
        // Clearing the references makes a repeated dismiss do nothing and lets the WebView go.
        currentActivity = null
        cmpWebView = null
    }

    /**
     * Handles the close event of the activity.
     */
    override fun onClose() {
        dismiss()
    }

    /**
     * Checks whether the back press event should be consumed.
     *
     * @return always `false`; the back press event is never consumed.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
