package ai.melrenor.pubconsent.service

import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.dto.incoming.CmpTcfGdprDTO
import ai.melrenor.pubconsent.dto.incoming.CookiesChoices
import ai.melrenor.pubconsent.repository.CmpConsent
import ai.melrenor.pubconsent.repository.CmpConsentRepository
import ai.melrenor.pubconsent.repository.IabTcfRepository

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Implementation of GDPR specific handling of consent data received from the CMP
 *
 */

internal class GDPRHandler(private val cmpConfig: CmpConfig): PrivacyLawHandlerInterface {
    private val callbackScope = CoroutineScope(Dispatchers.Main)

    override fun handlePreferences(context: Context, data: String) {
        // Parses tcf gdpr JSON data
        val tcfGDPR = CmpTcfGdprDTO.fromJson(data)

        // Persist selected IABTCF properties in shared preferences
        IabTcfRepository.persistToSharedPreferences(context, tcfGDPR.IABTCF_FIELDS, tcfGDPR.consentDTO.acString)

        // Persist all consent properties along with user's modified cookies choices in shared preferences in one go
        val consent = CmpConsent (
            tcfGDPR.consentDTO.tcString,
            tcfGDPR.consentDTO.acString,
            tcfGDPR.consentDTO.pcString,
            tcfGDPR.consentDTO.gdprApplies)

        // A missing cookiesChoices object or a missing field counts as false, so nothing is stored
        // as granted unless the CMP sent it.
        val cookieChoices = CookiesChoices(
            tcfGDPR.cookiesChoices?.featureCookiesChoice ?: false,
            tcfGDPR.cookiesChoices?.userExperienceCookiesChoice ?: false,
            tcfGDPR.cookiesChoices?.measurementCookiesChoice ?: false
        )
        // Persisting runs before the launch below, so the callback fires only after the values are
        // stored.
        CmpConsentRepository.persistToSharedPreferences(context, consent, cookieChoices, tcfGDPR.googleConsentMode)

        // No callback fires when googleConsentMode is null.
        tcfGDPR.googleConsentMode?.let { googleConsentMode ->
            cmpConfig.callbacks?.let {
                // Run the callback on the main dispatcher
                callbackScope.launch {
                    // callbacks is read again inside the coroutine because it runs later on Main;
                    // if callbacks or its listener is null by then, the update is skipped.
                    cmpConfig.callbacks?.onGoogleConsentModeCallback?.update(googleConsentMode)
                }
            }
        }

    }
}
