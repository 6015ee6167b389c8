package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import ai.melrenor.pubconsent.dto.outgoing.consentSharing.TCFGdprConsentSharingDTO
import ai.melrenor.pubconsent.repository.CmpTcfGdprConsentRepository
import ai.melrenor.pubconsent.repository.GoogleConsentModeRepository
import ai.melrenor.pubconsent.repository.IabTcfRepository

import android.content.Context

/**
 * Interface that should be returned by the Call Back to fetch the cmp IAB response
 */
class TCFGDPRConsentApi(private val applicationContext: Context, private val appName: String) :
    ConsentApiInterface {

    /**
     * This function will return the consent or not for a specific Vendor ID in the IAB Consent List
     *
     * @param vendorId Vendor ID to check
     * @return Consent Boolean present for that ID
     */
    fun isVendorConsentEnabled(vendorId: Int): Boolean {
        // IDs are 1-based but string indexes are 0-based, so vendorId 3 reads the character at
        // index 2. vendorId must be at least 1: 0 or less gives a negative index, which throws.
        val vendorIdToVerify: Int = vendorId - 1
        val vendorConsentsString = IabTcfRepository.getVendorConsentsString(applicationContext)
        // IDs beyond the end of the stored string count as no consent. With an empty string, every
        // valid ID returns false.
        if (vendorConsentsString.length > vendorIdToVerify) {
            // Only '1' means consent; any other character reads as false.
            return vendorConsentsString[vendorIdToVerify] == '1'
        }
        return false
    }

    /**
     * This function will return the consent or not for a specific Purpose ID in the IAB Consent List
     *
     * @param purposeId Purpose ID to check
     * @return Consent Boolean present for that ID
     */
    fun isPurposeConsentEnabled(purposeId: Int): Boolean {
        // Uses the same 1-based mapping as vendors, so purposeId 1 reads index 0. purposeId must
        // be at least 1.
        val purposeIdToVerify: Int = purposeId - 1
        val purposeConsentsString = IabTcfRepository.getPurposeConsentsString(applicationContext)
        if (purposeConsentsString.length > purposeIdToVerify) {
            return purposeConsentsString[purposeIdToVerify] == '1'
        }
        return false
    }

    /**
     * These three getters read storage on each access. Each returns false when no cookie choices
     * are stored.
     */
    val isFeatureCookiesEnabled: Boolean
        /**
         * @return the featureCookiesChoice
         */
        get() {
            val cookieChoices = CmpTcfGdprConsentRepository.getCookieChoices(applicationContext)
            return if (cookieChoices != null) cookieChoices.featureCookiesChoice else false
        }

    val isUserExperienceCookiesEnabled: Boolean
        /**
         * @return the userExperienceCookiesChoice
         */
        get() {
            val cookieChoices = CmpTcfGdprConsentRepository.getCookieChoices(applicationContext)
            return if (cookieChoices != null) cookieChoices.userExperienceCookiesChoice else false
        }

    val isMeasurementCookiesEnabled: Boolean
        /**
         * @return the measurementCookiesChoice
         */
        get() {
            val cookieChoices = CmpTcfGdprConsentRepository.getCookieChoices(applicationContext)
            return if (cookieChoices != null) cookieChoices.measurementCookiesChoice else false
        }

    val googleConsentMode: Map<GoogleConsentModeType, GoogleConsentModeStatus>?
        /**
         * @return A map with all the GCM statuses, or null if none is stored
         */
        get() = GoogleConsentModeRepository.getGoogleConsentMode(applicationContext)

    override val cmpType: CmpType
        get() = CmpType.TCF_V2_GDPR

    /**
     * Call only once TCF consent has been stored: with none stored, the !! throws
     * NullPointerException.
     */
    override val consentSharingDTO: String get() {
        val cmpConsent = CmpTcfGdprConsentRepository.getCmpConsent(applicationContext)
        return TCFGdprConsentSharingDTO(
            appName,
            cmpConsent!!.tcString,
            cmpConsent.acString,
            cmpConsent.pcString
        ).toJson()
    }
}
