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

internal class CmpViewFragmentType : CmpViewType {
    private var cmpWebView: CmpWebView? = null
    private var currentFragment: Fragment? = null

    override fun show(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        try {
            // The IllegalArgumentException from require is caught below and passed to
            // handleWebViewException instead of reaching the caller.
            require(context is FragmentActivity) { "Context provided is not an instance of FragmentActivity." }
            initializeWebView(context, cmpConfig, reason)
        } catch (e: RuntimeException) {
            handleWebViewException(e)
        }
    }

    private fun initializeWebView(
        context: Context,
        cmpConfig: CmpConfig,
        reason: WebViewExecutionReason,
    ) {
        cmpWebView = CmpWebView.newInstance(
            context,
            cmpConfig,
            WebViewConnectorAPI(
                context,
                cmpConfig,
                reason,
                object : CmpAppEventListenerInterface {
                    override fun onShowUI() {
                        // The check is repeated because the captured context is typed only as
                        // Context.
                        if (context !is FragmentActivity) {
                            CmpLogger.e("Provided context is not an FragmentActivity context.")
                            return
                        }
                        // Only the first onShowUI while no fragment is current adds one. Repeated
                        // calls do not stack fragments.
                        if (currentFragment == null) {
                            cmpWebView?.onJSResponse()
                            currentFragment = CmpFragment.newInstance(cmpWebView!!)
                            // The container comes from CmpUIConfig, not from CmpView's argument,
                            // and replace removes any fragment already in it.
                            context.supportFragmentManager.beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .replace(CmpUIConfig.fragmentContainerId, currentFragment!!)
                                .commit()
                        }
                    }

                    override fun onWebViewExecutionFinished() {
                        cmpWebView?.onJSResponse()
                        this@CmpViewFragmentType.onClose()
                    }

                    override fun onError(error: String) {
                        CmpLogger.e(error)
                        cmpConfig.callbacks?.onErrorCallback?.onError(error)
                        this@CmpViewFragmentType.dismiss()
                    }
                },
            )
        )
    }

    override fun dismiss() {
        (currentFragment?.context as? FragmentActivity)?.let { activity ->
            activity.supportFragmentManager.beginTransaction()
                .remove(currentFragment!!)
                .commit()
            currentFragment = null
        }

        // The web view is detached and destroyed, then cleared so a repeated dismiss skips it.
        cmpWebView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.onDestroy()
            cmpWebView = null
        }
    }

    override fun onClose() {
        dismiss()
    }

    override fun onBackPressed(): Boolean {
        // The back press event is never consumed
        return false
    }
}
