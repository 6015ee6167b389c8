package ai.melrenor.pubconsent.ui.view

import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.WebViewExecutionReason
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.CmpUIType
import android.content.Context
import androidx.fragment.app.FragmentActivity

/**
 * Shows the CMP UI using the view strategy that matches the given UI type.
 *
 * @param uiType The type of the UI.
 * @param fragmentContainerId The ID of the fragment container, or 0 if not applicable.
 * A FRAGMENT UI type without a positive container ID falls back to a popup window.
 */
class CmpView(uiType: CmpUIType, fragmentContainerId: Int = 0) {
    /**
     * A FRAGMENT type with a zero or negative container ID gets a popup window, so a later
     * fragment transaction never uses an invalid container.
     */
    private val type: CmpViewType = when (uiType) {
        CmpUIType.POPUP -> CmpViewPopupWindowStrategy()
        CmpUIType.DIALOG -> CmpViewDialogType()
        CmpUIType.ACTIVITY -> CmpViewActivityType()
        CmpUIType.FRAGMENT -> if (fragmentContainerId > 0) {
            CmpViewFragmentType()
        } else {
            CmpViewPopupWindowStrategy()
        }
    }

    /**
     * Shows the CMP view with the specified context, configuration, and reason.
     *
     * @param context The Android context used to create the view.
     * @param cmpConfig The configuration for the CMP.
     * @param reason The reason for executing the web view.
     * @throws IllegalArgumentException If the context is not suitable for the configured UI type.
     */
    fun show(context: Context?, cmpConfig: CmpConfig?, reason: WebViewExecutionReason?) {
        // The callback is registered before the context and arguments are checked, so it is
        // replaced even when this call then throws.
        CmpUIConfig.backPressCallback = type
        if (type is CmpViewFragmentType && context !is FragmentActivity) {
            require(false) { "Context must be an instance of FragmentActivity when using FRAGMENT strategy." }
        }
        // The !! operators throw NullPointerException for any null argument.
        type.show(context!!, cmpConfig!!, reason!!)
    }
}
