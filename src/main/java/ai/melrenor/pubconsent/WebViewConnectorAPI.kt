package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.dto.outgoing.CmpConfigDTO
import ai.melrenor.pubconsent.repository.CmpGcmConsentRepository
import ai.melrenor.pubconsent.repository.CmpTcfGdprConsentRepository
import ai.melrenor.pubconsent.service.CmpTypeHandlerInterface
import ai.melrenor.pubconsent.service.GCMHandler
import ai.melrenor.pubconsent.service.TCFGDPRHandler
import ai.melrenor.pubconsent.utility.CmpLogger

import android.content.Context
import android.webkit.JavascriptInterface

/**
 * This is the class that will be responsible for processing all the functions
 * that the webView will interact to
 *
 * @property context The Android Cmp Context
 * @property cmpConfig Cmp Configuration Object
 * @property reason Cmp Reason of Execution
 */
class WebViewConnectorAPI(
    private val context: Context,
    private val cmpConfig: CmpConfig,
    private val reason: WebViewExecutionReason = WebViewExecutionReason.VALIDATION,
    private val appCallbacks: CmpAppEventListenerInterface,
) {
    /**
     * Called from the page's JavaScript. The WebView runs these methods on a background thread,
     * not the main thread, so the app callbacks fire on that thread too.
     */
    @JavascriptInterface
    fun getCmpConfig(): String {
        CmpLogger.d("getCmpConfig reason: $reason")

        return try {
            // Either consent may be absent; any missing strings go into the DTO as null.
            val cmpTcfGdprConsent = CmpTcfGdprConsentRepository.getCmpConsent(context)
            val cmpGcmConsent = CmpGcmConsentRepository.getCmpConsent(context)

            CmpConfigDTO(
                cmpConfig.id,
                cmpConfig.appName,
                reason,
                cmpTcfGdprConsent?.tcString,
                cmpTcfGdprConsent?.acString,
                cmpTcfGdprConsent?.pcString,
                cmpGcmConsent?.gcmString
            ).toJson()
        } catch (e: Exception) {
            // Any failure reading stored consent is reported to the app, without closing the UI.
            // The page then gets a minimal config with ASK, whatever the original reason, so it
            // asks the user again instead of validating.
            val errorMessage =
                "Error during consent strings fetching in App. Fallback to continue with error message: ${e.message}"
            CmpLogger.e(errorMessage)
            cmpConfig.callbacks?.onErrorCallback?.onError(errorMessage)

            // We send a new CmpConfigDTO with minimal information and the ASK execution reason
            CmpConfigDTO(
                cmpConfig.id,
                cmpConfig.appName,
                WebViewExecutionReason.ASK
            ).toJson()
        }
    }

    @JavascriptInterface
    fun onConsentRequired(data: String) {
        CmpLogger.d("onConsentRequired reason: $reason with data $data")
        // The state is set to asking before the app is told to show the UI.
        CmpStateManager.setAsAsking()
        appCallbacks.onShowUI()
    }

    @JavascriptInterface
    fun onConsentReady(cmpType: String, data: String) {
        CmpLogger.d("onConsentReady reason: $reason")
        CmpLogger.d("onConsentReady data: $data")
        val type: CmpType? = cmpType.toCmpType()

        if (type != null) {
            try {
                val cmpTypeHandlerInterface: CmpTypeHandlerInterface = when (type) {
                    CmpType.TCF_V2_GDPR -> {
                        TCFGDPRHandler(cmpConfig)
                    }

                    CmpType.GOOGLE_CONSENT_MODE -> {
                        GCMHandler(cmpConfig)
                    }
                }
                cmpTypeHandlerInterface.handlePreferences(context, data = data)
            } catch (e: Exception) {
                // A handler failure is only reported. The state still becomes completed and the
                // finished callback still fires.
                appCallbacks.onError("Unexpected flow onConsentReady, error message: ${e.message}")
            }

            // Set the state
            CmpStateManager.setAsCompleted(type)

            // Notify that the WebView execution has finished
            appCallbacks.onWebViewExecutionFinished()
        } else {
            // An unknown type throws back into the JavaScript bridge; neither the state nor the
            // app callbacks change.
            throw IllegalArgumentException("CmpType provided isn't supported, value provided: $cmpType")
        }
    }
}
