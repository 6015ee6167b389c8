/*
 * Writes a TCF payload as a flat set of IABTCF_ preference keys and reads two of its bit strings
 * back. persistToSharedPreferences first clears every key with the prefix. It then writes each TCF
 * field with its type, one key per restricted purpose, the additional consent string and, when one
 * is passed, the consent-mode flag. Every method opens its own CmpPreferences; the only state they
 * share is what is stored. The rules test finds these keys in the default SharedPreferences with
 * exactly these names and value types.
 */
package ai.melrenor.pubconsent.repository

import ai.melrenor.pubconsent.dto.incoming.TCF
import ai.melrenor.pubconsent.utility.CmpPreferences
import android.content.Context

/**
 * IAB TCF v2 in-app keys, read by other SDKs from the default SharedPreferences.
 */
private const val IABTCF_PREFIX = "IABTCF_"
/**
 * Each name is compared exactly in the rules test, where a map of these keys must equal what is
 * stored.
 */
private const val CMP_SDK_ID_KEY = "IABTCF_CmpSdkID"
private const val CMP_SDK_VERSION_KEY = "IABTCF_CmpSdkVersion"
private const val POLICY_VERSION_KEY = "IABTCF_PolicyVersion"
private const val GDPR_APPLIES_KEY = "IABTCF_gdprApplies"
private const val PUBLISHER_CC_KEY = "IABTCF_PublisherCC"
private const val PURPOSE_ONE_TREATMENT_KEY = "IABTCF_PurposeOneTreatment"
private const val USE_NON_STANDARD_TEXTS_KEY = "IABTCF_UseNonStandardTexts"
private const val TC_STRING_KEY = "IABTCF_TCString"
private const val VENDOR_CONSENTS_KEY = "IABTCF_VendorConsents"
private const val VENDOR_LEGITIMATE_INTERESTS_KEY = "IABTCF_VendorLegitimateInterests"
private const val PURPOSE_CONSENTS_KEY = "IABTCF_PurposeConsents"
private const val PURPOSE_LEGITIMATE_INTERESTS_KEY = "IABTCF_PurposeLegitimateInterests"
private const val SPECIAL_FEATURES_OPT_INS_KEY = "IABTCF_SpecialFeaturesOptIns"
private const val PUBLISHER_CONSENT_KEY = "IABTCF_PublisherConsent"
private const val PUBLISHER_LEGITIMATE_INTERESTS_KEY = "IABTCF_PublisherLegitimateInterests"
private const val PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY = "IABTCF_PublisherCustomPurposesConsents"
private const val PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY =
    "IABTCF_PublisherCustomPurposesLegitimateInterests"
/**
 * Used only as a prefix: the purpose id is appended, so this name alone is never written.
 */
private const val PUBLISHER_RESTRICTIONS_KEY = "IABTCF_PublisherRestrictions"
private const val ADDITIONAL_CONSENT_KEY = "IABTCF_AddtlConsent"
private const val ENABLE_ADVERTISER_CONSENT_MODE_KEY = "IABTCF_EnableAdvertiserConsentMode"

class IabTcfRepository {
    companion object {
        /**
         * Replaces the whole IABTCF_ set, so no key of an earlier consent (a publisher restriction,
         * custom purposes) outlives it. Numbers are stored as ints and booleans as 1/0; a null
         * googleConsentMode or customPurpose stores nothing under its keys.
         */
        fun persistToSharedPreferences(
            context: Context,
            tcf: TCF,
            acString: String,
            googleConsentMode: Boolean? = null
        ) {
            // Clearing must come first. Otherwise a custom-purpose or restriction key from an
            // earlier payload that the new one lacks would remain; the rules test checks that none
            // is left.
            clear(context)
            val cmpPreferences = CmpPreferences(context)
            cmpPreferences.setInt(CMP_SDK_ID_KEY, tcf.cmpId)
            cmpPreferences.setInt(CMP_SDK_VERSION_KEY, tcf.cmpVersion)
            cmpPreferences.setInt(POLICY_VERSION_KEY, tcf.tcfPolicyVersion)
            // For example, gdprApplies true is stored as Int 1 and a false purposeOneTreatment as
            // 0.
            cmpPreferences.setInt(GDPR_APPLIES_KEY, tcf.gdprApplies.toInt())
            cmpPreferences.setString(PUBLISHER_CC_KEY, tcf.publisherCC)
            cmpPreferences.setInt(PURPOSE_ONE_TREATMENT_KEY, tcf.purposeOneTreatment.toInt())
            cmpPreferences.setInt(USE_NON_STANDARD_TEXTS_KEY, tcf.useNonStandardTexts.toInt())
            cmpPreferences.setString(TC_STRING_KEY, tcf.tcString)
            cmpPreferences.setString(VENDOR_CONSENTS_KEY, tcf.vendor.consents)
            cmpPreferences.setString(VENDOR_LEGITIMATE_INTERESTS_KEY, tcf.vendor.legitimateInterests)
            cmpPreferences.setString(PURPOSE_CONSENTS_KEY, tcf.purpose.consents)
            cmpPreferences.setString(PURPOSE_LEGITIMATE_INTERESTS_KEY, tcf.purpose.legitimateInterests)
            cmpPreferences.setString(SPECIAL_FEATURES_OPT_INS_KEY, tcf.specialFeatureOptins)
            cmpPreferences.setString(PUBLISHER_CONSENT_KEY, tcf.publisher.consents)
            cmpPreferences.setString(PUBLISHER_LEGITIMATE_INTERESTS_KEY, tcf.publisher.legitimateInterests)
            // Both custom-purpose keys are written together or not at all.
            tcf.publisher.customPurpose?.let {
                cmpPreferences.setString(PUBLISHER_CUSTOM_PURPOSES_CONSENTS_KEY, it.consents)
                cmpPreferences.setString(PUBLISHER_CUSTOM_PURPOSES_LEGITIMATE_INTERESTS_KEY, it.legitimateInterests)
            }
            // One key per restricted purpose id, e.g. IABTCF_PublisherRestrictions2.
            tcf.publisher.restrictions?.forEach { (purposeId, restrictions) ->
                cmpPreferences.setString(PUBLISHER_RESTRICTIONS_KEY + purposeId, restrictions)
            }
            // Always written, even when empty, since acString can't be null.
            cmpPreferences.setString(ADDITIONAL_CONSENT_KEY, acString)
            // Written only when a Boolean is passed. In the rules test a payload without consent
            // mode still stores 0, so the caller passes false in that case.
            googleConsentMode?.let {
                cmpPreferences.setInt(ENABLE_ADVERTISER_CONSENT_MODE_KEY, it.toInt())
            }
        }

        /**
         * '0'/'1' by vendor id, starting at id 1; "" when nothing is stored.
         */
        fun getVendorConsentsString(context: Context): String {
            // Character 0 is vendor 1. In the tests, vendors 1 and 3 are stored as "1010000000".
            return CmpPreferences(context).getString(VENDOR_CONSENTS_KEY, "")
        }

        /**
         * '0'/'1' by purpose id, starting at id 1; "" when nothing is stored.
         */
        fun getPurposeConsentsString(context: Context): String {
            // For example, purposes 1 and 4 are stored as "10010000000".
            return CmpPreferences(context).getString(PURPOSE_CONSENTS_KEY, "")
        }

        fun clear(context: Context) {
            // The pattern is the prefix followed by .*, so it covers the numbered restriction keys
            // as well. The reset test finds no IABTCF_ key afterwards.
            CmpPreferences(context).removeKeyByRegex("$IABTCF_PREFIX.*")
        }

        /**
         * Private to this companion, so only these writes use the 1/0 mapping.
         */
        private fun Boolean.toInt(): Int = if (this) 1 else 0
    }
}
