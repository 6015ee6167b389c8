/*
 * Keeps the app's TCF GDPR consent and the user's cookie choices as two JSON strings under fixed
 * keys in CmpPreferences. Saving encodes both with kotlinx.serialization and overwrites the old
 * values. Each getter decodes only its own key, so one value can be present without the other.
 * clear removes both keys.
 */
package ai.melrenor.pubconsent.repository

import ai.melrenor.pubconsent.dto.incoming.CookiesChoices
import ai.melrenor.pubconsent.utility.CmpPreferences
import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val CMP_TCF_GDPR_CONSENT_KEY = "cmp_tcf_gdpr_consent"
private const val CMP_TCF_GDPR_COOKIE_CHOICES_KEY = "cmp_tcf_gdpr_cookie_choices"

class CmpTcfGdprConsentRepository {
    companion object {
        /**
         * Overwrites the consent and cookie choices saved earlier under the same keys.
         */
        fun persistToSharedPreferences(
            context: Context,
            cmpTcfGdprConsent: CmpTcfGdprConsent,
            cookiesChoices: CookiesChoices
        ) {
            val cmpPreferences = CmpPreferences(context)
            cmpPreferences.setString(
                CMP_TCF_GDPR_CONSENT_KEY,
                Json.encodeToString<CmpTcfGdprConsent>(cmpTcfGdprConsent)
            )
            cmpPreferences.setString(
                CMP_TCF_GDPR_COOKIE_CHOICES_KEY,
                Json.encodeToString<CookiesChoices>(cookiesChoices)
            )
        }

        /**
         * Returns null only when nothing was saved. Stored text that fails to decode throws
         * instead of returning null. The rules test writes "{broken" here and sees an error
         * callback, after which the page asks again.
         */
        fun getCmpConsent(context: Context): CmpTcfGdprConsent? {
            val cmpPreferences = CmpPreferences(context)
            val cmpConsentJson = cmpPreferences.getString(CMP_TCF_GDPR_CONSENT_KEY, "")

            // A missing key reads back as "", meaning nothing was saved.
            if (cmpConsentJson == "") {
                return null
            }

            // Throws if the stored text is not valid JSON for CmpTcfGdprConsent.
            return Json.decodeFromString<CmpTcfGdprConsent?>(cmpConsentJson)
        }

        fun getCookieChoices(context: Context): CookiesChoices? {
            val cmpPreferences = CmpPreferences(context)
            val cookieChoicesJson = cmpPreferences.getString(CMP_TCF_GDPR_COOKIE_CHOICES_KEY, "")
            // Follows the same rule as getCmpConsent: an empty string means nothing was saved, and
            // JSON that can't be decoded throws.
            return if (cookieChoicesJson == "") null else Json.decodeFromString<CookiesChoices?>(cookieChoicesJson)
        }

        /**
         * After this, both getters return null. The reset test checks this.
         */
        fun clear(context: Context) {
            val cmpPreferences = CmpPreferences(context)
            cmpPreferences.removeKey(CMP_TCF_GDPR_CONSENT_KEY)
            cmpPreferences.removeKey(CMP_TCF_GDPR_COOKIE_CHOICES_KEY)
        }
    }
}
