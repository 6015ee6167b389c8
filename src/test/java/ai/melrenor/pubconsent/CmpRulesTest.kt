package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.repository.GoogleConsentModeRepository
import ai.melrenor.pubconsent.stubs.ConsentPage
import android.util.Log
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The storage rules and the error paths that the jobs rest on. */
class CmpRulesTest : CmpTestSupport() {

    @Test
    fun `a TCF payload lands under the IAB TCF keys with their types`() {
        runCmp()
        choose(TCF_CHOICES)
        // Comparing the whole map checks types as well as values, since Int 300 and the string
        // "300" are not equal.
        val expected = mapOf(
            "IABTCF_CmpSdkID" to 300,
            "IABTCF_CmpSdkVersion" to 2,
            "IABTCF_PolicyVersion" to 5,
            "IABTCF_gdprApplies" to 1,
            "IABTCF_PublisherCC" to "DE",
            "IABTCF_PurposeOneTreatment" to 0,
            "IABTCF_UseNonStandardTexts" to 0,
            "IABTCF_TCString" to "CQTC.string",
            "IABTCF_VendorConsents" to "1010000000",
            "IABTCF_VendorLegitimateInterests" to "0100000000",
            "IABTCF_PurposeConsents" to "10010000000",
            "IABTCF_PurposeLegitimateInterests" to "01000010000",
            "IABTCF_SpecialFeaturesOptIns" to "01",
            "IABTCF_PublisherConsent" to "10000000000",
            "IABTCF_PublisherLegitimateInterests" to "00100000000",
            "IABTCF_PublisherCustomPurposesConsents" to "01",
            "IABTCF_PublisherCustomPurposesLegitimateInterests" to "10",
            "IABTCF_PublisherRestrictions2" to "0120",
            "IABTCF_AddtlConsent" to "2~1.35~dv.",
            "IABTCF_EnableAdvertiserConsentMode" to 1
        )
        val stored = PreferenceManager.getDefaultSharedPreferences(app).all.filterKeys { it.startsWith("IABTCF_") }
        assertEquals(expected, stored)
    }

    @Test
    fun `a TCF payload without Google Consent Mode stores none, sends no update and keeps no earlier key`() {
        val cmp = runCmp()
        choose(TCF_CHOICES)
        cmp.showNotice(host)
        idle()
        // Reset so that any update from the second answer would show.
        gcmUpdate = null
        // The second answer drops consent mode and both optional publisher parts.
        choose(TCF_CHOICES.copy(googleConsentMode = null, customPurposes = null, restrictions = null))
        assertNull(GoogleConsentModeRepository.getGoogleConsentMode(app))
        assertNull(gcmUpdate)
        val stored = PreferenceManager.getDefaultSharedPreferences(app).all
        // The flag key is still written, as 0, while both optional publisher key groups are gone.
        assertEquals(0, stored["IABTCF_EnableAdvertiserConsentMode"])
        assertFalse(stored.keys.any { it.startsWith("IABTCF_PublisherCustomPurposes") || it.startsWith("IABTCF_PublisherRestrictions") })
    }

    @Test
    fun `offline, run and showNotice return early and log`() {
        // Without the internet capability, run and showNotice each log once and return. Two DEBUG
        // lines and zero page loads confirm that.
        setInternet(false)
        val cmp = runCmp(CmpConfig(ID, APP_NAME, callbacks, debug = true))
        cmp.showNotice(host)
        idle()
        assertEquals(0, page.loads)
        assertEquals(2, ShadowLog.getLogsForTag("PUBCONSENT_CMP").count { it.type == Log.DEBUG && it.msg == "PubConsent CMP Network not available." })
    }

    @Test
    fun `an unknown CMP type throws and changes nothing`() {
        runCmp()
        // The bridge rejects this type with an exception. Afterwards the state is not completed
        // and only the earlier "open" is recorded.
        assertThrows(IllegalArgumentException::class.java) { page.bridge.onConsentReady("CCPA", "{}") }
        idle()
        assertFalse(isCompleted())
        assertEquals(listOf("open"), events)
    }

    @Test
    fun `a payload missing a field reaches onErrorCallback and the state still completes`() {
        page.silent = true
        runCmp(CmpConfig(ID, APP_NAME, callbacks, retryConfig = RetryConfig(timeout = 1000)))
        page.bridge.onConsentReady(ConsentPage.TCF, """{"reason":"VALIDATION"}""")
        idle()
        // The parse error reaches onErrorCallback first, but consent is still handed on and the
        // state completes. The retry timer stops as well, so nothing reloads in the next 5000 ms.
        assertTrue(events.first().startsWith("error: Unexpected flow onConsentReady, error message: Error parsing JSON. Missing fields"))
        assertEquals("ready", events.last())
        assertTrue(isCompleted())
        advance(5000)
        assertEquals(1, page.loads)
    }

    @Test
    fun `stored consent that can't be read makes the page ask`() {
        // Puts text that isn't valid JSON under the TCF consent key before the run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("cmp_tcf_gdpr_consent", "{broken").commit()
        runCmp()
        assertEquals("ASK", page.config!!["reason"].toString().trim('"'))
        assertTrue(events.first().startsWith("error: Error during consent strings fetching in App."))
        assertTrue(shadowOf(app).latestPopupWindow.isShowing)
    }
}
