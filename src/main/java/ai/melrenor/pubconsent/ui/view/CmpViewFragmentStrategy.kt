package ai.melrenor.pubconsent.ui.view

import ai.melrenor.pubconsent.CmpAppEventListenerInterface
import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.WebViewConnectorAPI
import ai.melrenor.pubconsent.WebViewExecutionReason
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.CmpWebView
import ai.melrenor.pubconsent.ui.support.CmpFragment
import ai.melrenor.pubconsent.utility.CmpLogger
import ai.melrenor.pubconsent.utility.handleWebViewException

import android.content.Context
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

/**
 * CmpViewFragmentStrategy
 *
 * Strategy class for displaying a WebView within a Fragment context.
 * The context must be a FragmentActivity; the WebView is shown in a fragment
 * placed in the container configured in `CmpUIConfig`.
 */
internal class CmpViewFragmentStrategy : CmpViewStrategy {

    internal var cmpWebView: CmpWebView? = null
    /**
     * A non-null value means a fragment has been committed. onShowUI checks it so it never adds a
     * second one.
     */
    internal var currentFragment: Fragment? = null

    /**
     * Attempts to initialize and show the WebView within a Fragment context.
     *
     * @param context The current context, which must be a FragmentActivity.
     * @param cmpConfig Configuration object to customize WebView behavior.
     * @param reason The reason for invoking this WebView strategy.
     */
    override fun show(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        try {
            if (context is FragmentActivity) {
                initializeWebView(context, cmpConfig, reason)
            } else {
                // Thrown inside the try, so a wrong context is handled like any other runtime
                // failure.
                throw IllegalArgumentException("Context provided is not an instance of FragmentActivity.")
            }
        } catch (e: RuntimeException) {
            handleWebViewException(e)
        }
    }

    /**
     * Initializes the WebView and its associated callbacks within a FragmentActivity.
     */
    private fun initializeWebView(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        cmpWebView = CmpWebView.newInstance(
            context,
            cmpConfig,
            WebViewConnectorAPI(context, cmpConfig, reason, object : CmpAppEventListenerInterface {
                override fun onShowUI() {
                    // The parameter is typed Context, so this check is needed to reach
                    // supportFragmentManager. The check in show does not carry over.
                    if (context !is FragmentActivity) {
                        CmpLogger.e("Provided context is not an FragmentActivity context.")
                        return
                    }
                    if (currentFragment == null) {
                        // Relies on cmpWebView still being set. After dismiss it is null, and this
                        // throws NullPointerException.
                        val fragment = CmpFragment.newInstance(cmpWebView!!)
                        currentFragment = fragment
                        context
                            .supportFragmentManager
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(CmpUIConfig.fragmentContainerId, fragment)
                            .commit()
                    }
                    cmpWebView?.onJSResponse()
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

    /**
     * Dismisses the fragment and cleans up any WebView resources.
     */
    override fun dismiss() {
        (currentFragment?.context as? FragmentActivity)?.let {
            // Runs only while the fragment is attached. A detached fragment has no context, so it
            // is neither removed nor cleared.
            it.supportFragmentManager.beginTransaction().remove(currentFragment!!).commit()
            currentFragment = null
        }
        (cmpWebView?.parent as? ViewGroup)?.removeView(cmpWebView)
        cmpWebView = null // Release the WebView reference
    }

    /**
     * Handles actions to be taken when closing the fragment.
     */
    override fun onClose() {
        dismiss()
    }
}
