/*
 * Parses a TCF GDPR payload and writes it to three stores in order: the IAB TCF fields with the
 * additional consent string, this SDK's own consent record with the cookie choices, and the Google
 * Consent Mode values. Afterwards it invokes the Google Consent Mode listener on the main thread,
 * but only when the payload carries that data and callbacks are configured.
 */
package ai.melrenor.pubconsent.service

import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.dto.incoming.CmpTcfGdprDTO
import ai.melrenor.pubconsent.dto.incoming.CookiesChoices
import ai.melrenor.pubconsent.repository.CmpTcfGdprConsent
import ai.melrenor.pubconsent.repository.CmpTcfGdprConsentRepository
import ai.melrenor.pubconsent.repository.GoogleConsentModeRepository
import ai.melrenor.pubconsent.repository.IabTcfRepository

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles TCF GDPR preferences.
 *
 * @property cmpConfig The configuration for CMP.
 */
class TCFGDPRHandler(private val cmpConfig: CmpConfig) : CmpTypeHandlerInterface {

    private val callbackScope = CoroutineScope(Dispatchers.Main)

    override fun handlePreferences(context: Context, data: String) {
        val dataDto = CmpTcfGdprDTO.fromJson(data)
        IabTcfRepository.persistToSharedPreferences(context,
            dataDto.IABTCF_FIELDS, dataDto.consentDTO.acString, dataDto.consentDTO.googleConsentMode)

        // A missing cookie-choices block, or any single missing choice within it, is stored as
        // false rather than left absent.
        CmpTcfGdprConsentRepository.persistToSharedPreferences(
            context,
            CmpTcfGdprConsent(
                dataDto.consentDTO.tcString,
                dataDto.consentDTO.acString,
                dataDto.consentDTO.pcString,
                dataDto.consentDTO.gdprApplies,
                dataDto.consentDTO.googleConsentMode,
            ),
            CookiesChoices(
                dataDto.cookiesChoices?.featureCookiesChoice ?: false,
                dataDto.cookiesChoices?.userExperienceCookiesChoice ?: false,
                dataDto.cookiesChoices?.measurementCookiesChoice ?: false
            )
        )

        GoogleConsentModeRepository.persistToSharedPreferences(
            context,
            dataDto.googleConsentMode
        )

        // Unlike GCMHandler, the callback is skipped when the payload has no Google Consent Mode
        // data.
        if (dataDto.googleConsentMode != null && cmpConfig.callbacks != null) {
            callbackScope.launch {
                cmpConfig.callbacks?.onGoogleConsentModeCallback?.update(dataDto.googleConsentMode)
            }
        }
    }
}
