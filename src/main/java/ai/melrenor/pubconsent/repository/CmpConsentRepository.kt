/*
 * Saves and reads consent state as JSON text under three fixed preference keys. Saving encodes the
 * consent record, the cookie choices and the Google consent mode map with kotlinx.serialization,
 * each under its own key. Each getter reads one key and decodes it back. Every call builds a new
 * CmpPreferences from the given context, so no state is kept between calls. An empty stored string
 * means nothing was saved, and the getter returns null.
 */
package ai.melrenor.pubconsent.repository

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import ai.melrenor.pubconsent.dto.incoming.CookiesChoices
import ai.melrenor.pubconsent.utility.CmpPreferences
import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val CMP_CONSENT_KEY = "cmp_consent"
private const val COOKIE_CHOICES_KEY = "cmp_cookie_choices"
private const val GOOGLE_CONSENT_MODE_KEY = "google_consent_mode"

class CmpConsentRepository {
    companion object {
        fun persistToSharedPreferences(context: Context, cmpConsent: CmpConsent, cookiesChoices: CookiesChoices, googleConsentMode: Map<GoogleConsentModeType, GoogleConsentModeStatus>?) {
            val prefs = CmpPreferences(context)
            prefs.setString(CMP_CONSENT_KEY, Json.encodeToString(cmpConsent))
            prefs.setString(COOKIE_CHOICES_KEY, Json.encodeToString(cookiesChoices))
            // A null map is written as the JSON text null, which getGoogleConsentMode decodes back
            // to null.
            prefs.setString(GOOGLE_CONSENT_MODE_KEY, Json.encodeToString(googleConsentMode))
        }

        fun getCmpConsent(context: Context): CmpConsent? {
            val prefs = CmpPreferences(context)
            val consentJson = prefs.getString(CMP_CONSENT_KEY, "")
            // Decoding to a nullable type turns a stored JSON null into null instead of an error.
            return if (consentJson == "") null else Json.decodeFromString<CmpConsent?>(consentJson)
        }

        fun getCookieChoices(context: Context): CookiesChoices? {
            val prefs = CmpPreferences(context)
            val consentJson = prefs.getString(COOKIE_CHOICES_KEY, "")
            return if (consentJson == "") null else Json.decodeFromString<CookiesChoices?>(consentJson)
        }

        fun getGoogleConsentMode(context: Context): Map<GoogleConsentModeType, GoogleConsentModeStatus>? {
            val prefs = CmpPreferences(context)
            val googleContextJson = prefs.getString(GOOGLE_CONSENT_MODE_KEY, "")
            return if (googleContextJson == "") null else Json.decodeFromString<Map<GoogleConsentModeType, GoogleConsentModeStatus>?>(googleContextJson)
        }
    }
}
