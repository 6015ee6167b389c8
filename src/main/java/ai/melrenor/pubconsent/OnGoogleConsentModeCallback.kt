package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType

import androidx.annotation.Keep

/**
 * Kept through code shrinking because host apps implement it; receives the parsed map.
 */
@Keep
interface OnGoogleConsentModeCallback {
    /**
     * Returning the parsed Google Consent Mode
     *
     * @param googleConsentModeMap GoogleConsentMode Map
     */
    fun update(googleConsentModeMap: Map<GoogleConsentModeType, GoogleConsentModeStatus>)
}
