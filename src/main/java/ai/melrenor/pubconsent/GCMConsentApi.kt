/*
 * Reads the stored Google Consent Mode state for the app's context. One getter returns the parsed
 * status map. The other wraps the saved GCM string and the app name in a JSON sharing payload.
 * Each access queries the repositories again, so values follow whatever was last stored.
 */
package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import ai.melrenor.pubconsent.dto.outgoing.consentSharing.GcmConsentSharingDTO
import ai.melrenor.pubconsent.repository.CmpGcmConsentRepository
import ai.melrenor.pubconsent.repository.GoogleConsentModeRepository

import android.content.Context

class GCMConsentApi(private val applicationContext: Context, private val appName: String) :
    ConsentApiInterface {
    val googleConsentMode: Map<GoogleConsentModeType, GoogleConsentModeStatus>?
        /**
         * @return A map with all the GCM statuses, or null if none is stored
         */
        get() = GoogleConsentModeRepository.getGoogleConsentMode(applicationContext)

    override val cmpType: CmpType
        get() = CmpType.GOOGLE_CONSENT_MODE

    override val consentSharingDTO: String get() {
        val cmpConsent = CmpGcmConsentRepository.getCmpConsent(applicationContext)
        // A saved GCM consent must exist first; without one, !! throws NullPointerException.
        return GcmConsentSharingDTO(appName, cmpConsent!!.gcmString).toJson()
    }
}
