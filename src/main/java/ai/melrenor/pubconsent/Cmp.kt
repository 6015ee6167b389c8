package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.repository.CmpGcmConsentRepository
import ai.melrenor.pubconsent.repository.CmpTcfGdprConsentRepository
import ai.melrenor.pubconsent.repository.GoogleConsentModeRepository
import ai.melrenor.pubconsent.repository.IabTcfRepository
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.view.CmpView
import ai.melrenor.pubconsent.utility.CmpLogger
import ai.melrenor.pubconsent.utility.isNetworkAvailable

import android.content.Context
import android.util.Log

import androidx.annotation.Keep

import java.lang.ref.WeakReference

/**
 * CMP SDK entry point.
 *
 * Use:
 *
 ** Java
 * 1 - Cmp cmp = Cmp.createInstance(applicationContext);
 * 2 - cmp.run(applicationContext, cmpConfig);
 * 3 - cmp.onConsentReady(b -> { b.load... });
 *
 ** Kotlin
 * 1 - var cmp = Cmp.createInstance(applicationContext)
 * 2 - cmp.run(applicationContext, cmpConfig)
 * 3 - cmp.onConsentReady { it.load... }
 */
@Keep
@Suppress("NullSafeMutableLiveData")
class Cmp private constructor(
    private val applicationContext: Context
) {

    /**
     * Unset until run is called, so calling showNotice or delivering consent before run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cmpConfig: CmpConfig

    /**
     * Execute CMP validation process.
     *
     * @param cmpConfig CMP configuration
     */
    fun run(
        applicationContext: Context,
        cmpConfig: CmpConfig
    ) {
        // Stored before the network check, so a later showNotice can still use this config even if
        // this run returned early while offline.
        this.cmpConfig = cmpConfig

        // 1 - Initialize Logger
        if (cmpConfig.debug) {
            // Debug only switches logging on; a later run with debug false leaves it enabled.
            CmpLogger.setLogLevel(Log.VERBOSE)
            CmpLogger.setLoggingEnabled(true)
        }

        // 2 - Initialize State Manager Callbacks
        if (cmpConfig.callbacks != null) {
            // Registered before the network check, so the callbacks stay in place even when this
            // run stops early.
            initializeCmpStateManagerCallbacks(cmpConfig.callbacks)
        }

        // 3 - Validate network
        if (!isNetworkAvailable(applicationContext)) {
            CmpLogger.d(message = "PubConsent CMP Network not available.")
            return
        }

        // A run after an earlier completion starts a new check, as showNotice does.
        CmpStateManager.setAsOpening()

        // 4 - Run CmpView
        CmpView(CmpUIConfig.uiType, CmpUIConfig.fragmentContainerId)
            .show(applicationContext, cmpConfig, WebViewExecutionReason.VALIDATION)
    }

    /**
     * Show CMP UI Again.
     */
    fun showNotice(
        applicationContext: Context
    ) {
        // 1 - Validate network
        if (!isNetworkAvailable(applicationContext)) {
            CmpLogger.d(message = "PubConsent CMP Network not available.")
            return
        }

        // 2 - Validate if it's open
        if (CmpStateManager.isRunning()) {
            CmpLogger.d(message = "PubConsent CMP is opening.")
            return
        }

        // Marked before the view is built, so a second call made meanwhile stops at the isRunning
        // check.
        CmpStateManager.setAsOpening()

        // 3 - Show CmpView
        CmpView(CmpUIConfig.uiType, CmpUIConfig.fragmentContainerId)
            .show(applicationContext, cmpConfig, WebViewExecutionReason.ASK)
    }

    /**
     * Clears all stored consent data.
     */
    fun resetUserPreferences(applicationContext: Context) {
        // Wipes all four consent stores; nothing is kept from earlier sessions.
        CmpGcmConsentRepository.clear(applicationContext)
        CmpTcfGdprConsentRepository.clear(applicationContext)
        GoogleConsentModeRepository.clear(applicationContext)
        IabTcfRepository.clear(applicationContext)
    }

    /**
     * Notify consent status to call API
     *
     * @param callback the callback
     */
    fun onConsentReady(callback: (option: ConsentApiInterface) -> Unit) {
        CmpStateManager.callOnConsentReady { cmpType ->
            callOnConsentReady(cmpType, callback)
        }
    }

    /**
     * Initialize CMP State Manager.
     */
    @Suppress("SameParameterValue")
    private fun initializeCmpStateManagerCallbacks(callbacks: CmpCallbacks?) {
        CmpStateManager.setCallbacks(
            onRunningToAsking = {
                callbacks?.onCmpUIOpenCallback?.onCmpUIOpen()
            },
            onRunningToCompleted = { cmpType ->
                callbacks?.onConsentReadyCallback?.let {
                    // Fires when consent becomes ready without the UI closing.
                    callOnConsentReady(cmpType, it::onConsentReady)
                }
            },
            onAskingToCompleted = { cmpType ->
                callbacks?.onCmpUIClosedCallback?.onCmpUIClosed()
                callbacks?.onConsentReadyCallback?.let {
                    // Also fires when the UI closes, so the app gets the consent API after the
                    // user leaves the notice.
                    callOnConsentReady(cmpType, it::onConsentReady)
                }
            },
            onCompletedToAsking = {
                callbacks?.onCmpUIOpenCallback?.onCmpUIOpen()
            }
        )
    }

    private fun callOnConsentReady(
        cmpType: CmpType,
        callback: (option: ConsentApiInterface) -> Unit
    ) {
        // Only these two types reach the callback; any other type silently calls nothing.
        when (cmpType) {
            CmpType.TCF_V2_GDPR -> {
                // A fresh API object is built on each delivery.
                callback(TCFGDPRConsentApi(applicationContext, cmpConfig.appName))
            }
            CmpType.GOOGLE_CONSENT_MODE -> {
                callback(GCMConsentApi(applicationContext, cmpConfig.appName))
            }
            else -> Unit
        }
    }

    companion object {
        /**
         * Weak reference: once the app holds no strong reference, a later createInstance builds a
         * new Cmp that needs run again.
         */
        @Volatile
        private var instance: WeakReference<Cmp>? = null

        /**
         * Returns the CMP instance, creating it if none is held.
         *
         * @param context The context.
         * @return The CMP instance.
         */
        @JvmStatic
        @Throws(IllegalStateException::class)
        fun createInstance(
            context: Context
        ): Cmp =

            synchronized(this) {
                // While an instance is alive, the context passed here is ignored and the existing
                // one is returned.
                instance?.get() ?: Cmp(context).also { instance = WeakReference(it) }
            }
    }
}
