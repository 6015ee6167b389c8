package ai.melrenor.pubconsent.ui.view

import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.WebViewExecutionReason

import android.content.Context

/**
 * The way the CMP UI is presented. show() may replace UI that is already showing. dismiss() and
 * onClose() must tolerate being called when nothing is shown, because implementations call them
 * from listeners and before each show.
 */
interface CmpViewStrategy {
    /**
     * Called to initiate the display of the CMP UI within the provided context.
     * This method is responsible for showing the consent management UI to the user, based on the specific strategy implementation.
     *
     * @param context The Android context used to display the UI elements such as dialogs or popups.
     * @param cmpConfig Configuration settings for the Consent Management Platform.
     * @param reason Reason for displaying the WebView, which defines the context or user action that triggered the display.
     */
    fun show(context: Context, cmpConfig: CmpConfig, reason: WebViewExecutionReason)

    /**
     * Called to close and dismiss all UI elements associated with the CMP.
     * This method should handle any necessary cleanup and state updates to ensure that the UI is properly closed and resources are released.
     */
    fun dismiss()

    /**
     * Called automatically when the WebView within the CMP UI needs to be closed.
     * <p>
     * This method provides a hook for managing the lifecycle and cleanup of the WebView, ensuring that all necessary
     * clean-up routines are executed when the view is no longer needed.
     * </p>
     */
    fun onClose()
}
