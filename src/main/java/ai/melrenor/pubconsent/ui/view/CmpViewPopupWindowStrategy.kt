package ai.melrenor.pubconsent.ui.view

import ai.melrenor.pubconsent.CmpAppEventListenerInterface
import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.WebViewConnectorAPI
import ai.melrenor.pubconsent.WebViewExecutionReason
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.CmpWebView
import ai.melrenor.pubconsent.utility.CmpLogger
import ai.melrenor.pubconsent.utility.handleWebViewException

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow

/**
 * The [CmpViewPopupWindowStrategy] class manages the display of a WebView within a custom popup window.
 * It handles the initialization of the WebView, configuration of the popup window,
 * and lifecycle management of these components.
 */
class CmpViewPopupWindowStrategy : CmpViewType {
    private var cmpWebView: CmpWebView? = null
    private var popupWindow: PopupWindow? = null

    /**
     * Displays the CmpWebView in a popup window. If a window is already shown, it is dismissed first.
     * Initializes the WebView on the UI thread if the context is an Activity.
     *
     * @param context The context in which to display the popup window. It must be an Activity.
     * @param cmpConfig Configuration for the CMP settings.
     * @param reason Provides reason for displaying the WebView, guiding its behavior and appearance.
     */
    @Synchronized
    override fun show(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        if (context is Activity) {
            context.runOnUiThread {
                try {
                    // Tear down any previous popup and WebView first, so each call leaves at most
                    // one of each and the fields point at the new ones.
                    dismiss()
                    initializeWebView(context, cmpConfig, reason)
                } catch (e: RuntimeException) {
                    handleWebViewException(e)
                }
            }
        } else {
            CmpLogger.e("Context provided is not an Activity context.")
        }
    }

    /**
     * Initializes and configures the WebView for display in the popup window.
     * Sets up callbacks for lifecycle and error handling, which manage UI updates and cleanup.
     */
    private fun initializeWebView(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        val activity = context as? Activity ?: run {
            CmpLogger.e("Provided context is not an Activity context.")
            return
        }
        // The popup is not built here; it is created only when the WebView's listener reports
        // onShowUI.
        cmpWebView = CmpWebView.newInstance(
            context,
            cmpConfig,
            WebViewConnectorAPI(
                context,
                cmpConfig,
                reason,
                object : CmpAppEventListenerInterface {
                    override fun onShowUI() {
                        activity.runOnUiThread {
                            setupPopupWindow(activity)
                        }
                        // The page has answered: the page-load timeout stops.
                        cmpWebView?.onJSResponse()
                    }

                    override fun onWebViewExecutionFinished() {
                        activity.runOnUiThread {
                            onClose()
                        }
                        cmpWebView?.onJSResponse()
                    }

                    override fun onError(error: String) {
                        CmpLogger.e(error)
                        cmpConfig.callbacks?.onErrorCallback?.onError(error)
                        activity.runOnUiThread {
                            dismiss()
                        }
                    }
                }
            )
        )
    }

    /**
     * Sets up the popup window with configured properties and displays it inside the provided activity.
     * This method ensures that the popup behaves according to the specified UI configurations such as size, position, and touch settings.
     *
     * @param activity The activity which hosts the popup window. It is used to get the window and decor view properties.
     */
    internal fun setupPopupWindow(activity: Activity) {
        val layout = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(cmpWebView)
        }

        // If the activity's decor view leaves its window, the popup is dismissed with it. The
        // listener is removed again when the popup is dismissed.
        val decorDetachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                popupWindow?.dismiss()
            }
        }

        val popup = PopupWindow(
            layout,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).also {
            // These values override the MATCH_PARENT size passed to the constructor.
            it.height = CmpUIConfig.height
            it.width = CmpUIConfig.width
            it.isFocusable = CmpUIConfig.isFocusable
            it.isOutsideTouchable = CmpUIConfig.isOutsideTouchable
            CmpUIConfig.backgroundDrawable?.let { drawable -> it.setBackgroundDrawable(drawable) }
            it.animationStyle = CmpUIConfig.windowAnimations

            // Supress dialog
            if (!CmpUIConfig.isFocusable) {
                // Added while a non-focusable popup is shown and cleared in the dismiss listener,
                // so the two must stay paired.
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
            activity.window.decorView.addOnAttachStateChangeListener(decorDetachListener)
        }

        popup.showAtLocation(
            activity.window.decorView,
            CmpUIConfig.positionGravity,
            CmpUIConfig.xOffset,
            CmpUIConfig.yOffset
        )

        // Runs for every dismissal, whether dismiss() or the popup itself, such as an outside
        // touch, triggers it.
        popup.setOnDismissListener {
            activity.window.decorView.removeOnAttachStateChangeListener(decorDetachListener)
            // Remove supress dialog
            if (!CmpUIConfig.isFocusable) {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            }
            onDismissListener()
        }

        // Stored only after showAtLocation, so dismiss() acts on a popup that has been shown.
        this.popupWindow = popup
    }

    /**
     * Dismisses the popup window, clears associated UI components, and resets the state.
     * This method should be called to clean up resources when the popup is no longer needed.
     */
    @Synchronized
    override fun dismiss() {
        popupWindow?.run {
            // Cleared first, so dismiss() re-entered through onDismissListener skips the popup;
            // the listener itself still runs and clears the not-focusable flag.
            popupWindow = null
            dismiss()
        }

        cmpWebView?.let { cmpWebView ->
            (cmpWebView.parent as? ViewGroup)?.removeView(cmpWebView)
            cmpWebView.onDestroy()
            this.cmpWebView = null
        }
    }

    /**
     * Callback method to handle the closing of the WebView.
     * This method is overridden from the [CmpViewStrategy] interface and is typically called
     * when the WebView's lifecycle requires it to be closed.
     * It invokes the [dismiss] method to handle cleanup and UI updates appropriately.
     */
    override fun onClose() {
        dismiss()
    }

    /**
     * Listener triggered when the popup window is dismissed.
     * This method handles the cleanup of resources required upon dismissal.
     */
    private fun onDismissListener() {
        dismiss()
    }

    /**
     * The back press event is never consumed.
     */
    override fun onBackPressed(): Boolean {
        return false
    }
}
