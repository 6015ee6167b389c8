/*
 * Saves one CmpGcmConsent in CmpPreferences as a JSON string under a fixed key, then reads it back
 * or removes it. Each call builds its own CmpPreferences from the given Context, so the three
 * calls share state only through that stored key.
 */
package ai.melrenor.pubconsent.repository

import ai.melrenor.pubconsent.utility.CmpPreferences
import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val CMP_GCM_CONSENT_KEY = "cmp_gcm_consent"

class CmpGcmConsentRepository {
    companion object {
        fun persistToSharedPreferences(
            context: Context,
            cmpGcmConsent: CmpGcmConsent
        ) {
            val cmpPreferences = CmpPreferences(context)
            cmpPreferences.setString(
                CMP_GCM_CONSENT_KEY,
                Json.encodeToString<CmpGcmConsent>(cmpGcmConsent)
            )
        }

        fun getCmpConsent(context: Context): CmpGcmConsent? {
            val cmpPreferences = CmpPreferences(context)
            val cmpConsentJson = cmpPreferences.getString(CMP_GCM_CONSENT_KEY, "")

            // An empty string, which is the default passed to getString, is taken to mean nothing
            // was saved, so null is returned without parsing.
            if (cmpConsentJson == "") {
                return null
            }

            // Stored text that is not valid JSON makes decodeFromString throw.
            return Json.decodeFromString<CmpGcmConsent?>(cmpConsentJson)
        }

        fun clear(context: Context) {
            val cmpPreferences = CmpPreferences(context)
            cmpPreferences.removeKey(CMP_GCM_CONSENT_KEY)
        }
    }
}
