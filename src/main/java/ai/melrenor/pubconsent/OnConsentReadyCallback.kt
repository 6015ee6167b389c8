package ai.melrenor.pubconsent

import androidx.annotation.Keep

/**
 * Kept through code shrinking because host apps implement this callback.
 */
@Keep
interface OnConsentReadyCallback {
    /**
     * Returning the prepared Cmp Consent
     *
     * @param consentApiInterface ConsentApi Interface to fetch all consents created
     */
    fun onConsentReady(consentApiInterface: ConsentApiInterface)
}
