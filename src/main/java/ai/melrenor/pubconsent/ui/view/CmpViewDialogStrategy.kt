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
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * A strategy for managing and displaying WebView within a dialog.
 *
 * This class is responsible for setting up and managing a WebView inside a modal dialog
 * based on provided configuration.
 *
 * The dialog UI can be customized using `CmpUIConfig`.
 */
internal class CmpViewDialogStrategy : CmpViewStrategy {
    // The dialog instance that will display the WebView.
    private var dialog: Dialog? = null

    // WebView instance used to display content to the user.
    private var cmpWebView: CmpWebView? = null

    /**
     * Initializes and displays the WebView based on the provided configuration.
     *
     * If the provided context is an `Activity` context, the WebView will be initialized
     * and shown in a dialog. Otherwise, an error is logged.
     *
     * @param context The Android context used to initialize the WebView. Must be an `Activity` context.
     * @param cmpConfig Configuration for the WebView, including any necessary callbacks and setup.
     * @param reason Specifies the reason why the WebView is being invoked, which determines its initial behavior.
     */
    override fun show(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        // Check if the provided context is an Activity context.
        if (context is Activity) {
            // Dialog and WebView creation must run on the main thread. runOnUiThread runs at once
            // when already there and posts otherwise.
            context.runOnUiThread {
                // Attempt to initialize and display the WebView.
                try {
                    initializeWebView(context, cmpConfig, reason)
                } catch (e: RuntimeException) {
                    handleWebViewException(e)
                }
            }
        } else {
            CmpLogger.e("Context provided is not an Activity context.")
        }
    }

    private fun initializeWebView(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason) {
        // The callbacks below need an Activity to post UI work and to own the dialog.
        val activity = context as? Activity ?: return CmpLogger.e("Provided context is not an Activity context.")

        // Create a new WebView instance configured for the given context and reason.
        cmpWebView = CmpWebView.newInstance(
            context,
            cmpConfig,
            WebViewConnectorAPI(
                context,
                cmpConfig,
                reason,
                object : CmpAppEventListenerInterface {
                    // Callback for when the UI should be shown.
                    override fun onShowUI() {
                        activity.runOnUiThread {
                            setupDialog(activity)
                        }
                        cmpWebView?.onJSResponse()
                    }

                    // Callback for when WebView execution is finished.
                    override fun onWebViewExecutionFinished() {
                        cmpWebView?.onJSResponse()
                        activity.runOnUiThread {
                            onClose() // Properly close and clean up resources.
                        }
                    }

                    // Callback for handling errors during WebView execution.
                    override fun onError(error: String) {
                        CmpLogger.e(error)
                        cmpConfig.callbacks?.onErrorCallback?.onError(error)
                        activity.runOnUiThread {
                            dismiss() // Dismiss the dialog on error.
                        }
                    }
                }
            )
        )
    }

    // Configures and displays the dialog with the WebView content.
    private fun setupDialog(activity: Activity) {
        // Set layout parameters to make the dialog full-screen.
        val params = WindowManager.LayoutParams().apply {
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            // With MATCH_PARENT in both directions the window fills the screen, so BOTTOM has no
            // visible effect on placement.
            gravity = Gravity.BOTTOM
        }

        dialog = Dialog(activity).apply {
            // Setup the content view of the dialog.
            setContentView(createDialogView(activity))

            // Customize the dialog window using UI configuration settings.
            window?.apply {
                // Assigning params replaces the whole attribute set, so later attribute changes
                // such as windowAnimations must come after this line.
                attributes = params
                setCanceledOnTouchOutside(CmpUIConfig.isOutsideTouchable)

                if (!CmpUIConfig.isFocusable) {
                    // Lets the window receive ACTION_OUTSIDE events for touches outside its
                    // bounds.
                    addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
                }
                if (!CmpUIConfig.isOutsideTouchable) {
                    // Touches outside the window pass through to windows behind it. When outside
                    // touches may cancel, the flag is cleared so the dialog receives them.
                    addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                } else {
                    clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                }

                attributes.windowAnimations = CmpUIConfig.windowAnimations

                CmpUIConfig.backgroundDrawable?.let {
                    setBackgroundDrawable(it)
                }
            }

            // Clean up the strategy when the dialog is dismissed.
            setOnDismissListener {
                // A user dismissal by back press or outside touch goes through the strategy
                // cleanup, so the WebView is released as well.
                this@CmpViewDialogStrategy.dismiss()
            }
        }

        // Display the dialog.
        dialog!!.show()
    }

    // Creates the view hierarchy for the dialog, including the WebView.
    private fun createDialogView(activity: Activity): View {
        val frameLayout = FrameLayout(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // After dismiss, cmpWebView is null and the frame stays empty.
        cmpWebView?.addToParent(frameLayout)
        return frameLayout
    }

    // Dismisses the dialog and cleans up resources associated with the WebView.
    override fun dismiss() {
        dialog?.apply {
            // Cleared first so the dialog.dismiss() below does not re-enter this method through
            // the listener.
            setOnDismissListener(null)
            dismiss()
            // Dialog.dismiss posts its work when called off the dialog's thread, so isShowing can
            // still be true here.
            if (isShowing) {
                cancel()
            }
        }
        (cmpWebView?.parent as? ViewGroup)?.removeView(cmpWebView)
        cmpWebView = null // Release the WebView reference.
    }

    // Called when the strategy is closed.
    override fun onClose() {
        dismiss()
    }
}
