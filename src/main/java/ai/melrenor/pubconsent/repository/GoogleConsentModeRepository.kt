/*
 * Stores the map from consent mode type to status as one JSON string under a single key, reads it
 * back, and removes it in clear. A fresh CmpPreferences is opened on each call.
 */
package ai.melrenor.pubconsent.repository

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import ai.melrenor.pubconsent.utility.CmpPreferences
import android.content.Context
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val GOOGLE_CONSENT_MODE_KEY = "google_consent_mode"

class GoogleConsentModeRepository {
    companion object {
        /**
         * A null map is written as the literal null, so it reads back as null.
         */
        fun persistToSharedPreferences(
            context: Context,
            googleConsentMode: Map<GoogleConsentModeType, GoogleConsentModeStatus>?
        ) {
            val cmpPreferences = CmpPreferences(context)
            cmpPreferences.setString(GOOGLE_CONSENT_MODE_KEY, Json.encodeToString(googleConsentMode))
        }

        /**
         * A missing key gives null. A stored literal null also decodes to null, so a cleared store
         * and one saved with a null map read the same.
         */
        fun getGoogleConsentMode(context: Context): Map<GoogleConsentModeType, GoogleConsentModeStatus>? {
            val cmpPreferences = CmpPreferences(context)
            val googleConsentModeJson = cmpPreferences.getString(GOOGLE_CONSENT_MODE_KEY, "")
            return if (googleConsentModeJson == "") null
            else Json.decodeFromString<Map<GoogleConsentModeType, GoogleConsentModeStatus>?>(googleConsentModeJson)
        }

        fun clear(context: Context) {
            val cmpPreferences = CmpPreferences(context)
            cmpPreferences.removeKey(GOOGLE_CONSENT_MODE_KEY)
        }
    }
}
