/*
 * Parses a Google Consent Mode payload and stores its consent string and its Google Consent Mode
 * values through two repositories. It then notifies the configured callback on the main thread.
 */
package ai.melrenor.pubconsent.service

import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.dto.incoming.CmpGcmDTO
import ai.melrenor.pubconsent.repository.CmpGcmConsent
import ai.melrenor.pubconsent.repository.CmpGcmConsentRepository
import ai.melrenor.pubconsent.repository.GoogleConsentModeRepository

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles Google Consent Mode preferences.
 *
 * @property cmpConfig The configuration for CMP.
 */
class GCMHandler(private val cmpConfig: CmpConfig) : CmpTypeHandlerInterface {

    /**
     * Main-dispatcher scope, so the callback runs on the UI thread while persistence happens on
     * the caller's thread.
     */
    private  val callbackScope = CoroutineScope(Dispatchers.Main)

    override fun handlePreferences(context: Context, data: String) {
        val dataDto = CmpGcmDTO.fromJson(data)
        CmpGcmConsentRepository.persistToSharedPreferences(
            context,
            CmpGcmConsent(dataDto.consentDTO.gcmString)
        )
        GoogleConsentModeRepository.persistToSharedPreferences(
            context,
            dataDto.googleConsentMode
        )
        // This check only decides whether to launch; the safe calls inside still tolerate a
        // missing listener when the coroutine runs.
        if (cmpConfig.callbacks != null) {
            callbackScope.launch {
                cmpConfig.callbacks?.onGoogleConsentModeCallback?.update(dataDto.googleConsentMode)
            }
        }
    }
}
