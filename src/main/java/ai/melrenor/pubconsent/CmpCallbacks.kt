/*
 * Holds optional listeners for consent-ready, UI open and close, error and Google Consent Mode
 * events, each defaulting to null.
 */
package ai.melrenor.pubconsent

/**
 * Cmp reads these listeners through safe calls, so any left null is skipped.
 */
data class CmpCallbacks(
    val onConsentReadyCallback: OnConsentReadyCallback? = null,
    val onCmpUIClosedCallback: OnCloseUICallback? = null,
    val onCmpUIOpenCallback: OnOpenUICallback? = null,
    val onErrorCallback: OnErrorCallback? = null,
    val onGoogleConsentModeCallback: OnGoogleConsentModeCallback? = null
)
