package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus.DENIED
import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus.GRANTED
import ai.melrenor.pubconsent.dto.GoogleConsentModeType.AD_STORAGE
import ai.melrenor.pubconsent.dto.GoogleConsentModeType.AD_USER_DATA
import ai.melrenor.pubconsent.dto.GoogleConsentModeType.ANALYTICS_STORAGE
import ai.melrenor.pubconsent.dto.GoogleConsentModeType.SECURITY_STORAGE
import ai.melrenor.pubconsent.repository.CmpGcmConsentRepository
import ai.melrenor.pubconsent.repository.CmpTcfGdprConsentRepository
import ai.melrenor.pubconsent.repository.GoogleConsentModeRepository
import ai.melrenor.pubconsent.repository.IabTcfRepository
import ai.melrenor.pubconsent.stubs.ConsentPage
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.CmpUIType
import ai.melrenor.pubconsent.ui.support.CmpActivity
import ai.melrenor.pubconsent.ui.support.CmpFragment
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.URLEncoder

class CmpJobsTest : CmpTestSupport() {

    /**
     * This is the latest popup the application shows. The default UI type in these tests puts the
     * page's WebView in it.
     */
    private fun popup() = shadowOf(app).latestPopupWindow

    @Test
    fun `run loads the page, which validates stored consent without asking`() {
        // The first run sends reason VALIDATION with no stored strings. The test then stores a TCF
        // answer, asks again and stores a GCM answer, so every store has data before the restart.
        val cmp = runCmp()
        assertEquals(ConsentPage.URL, shadowOf(page.webView).lastLoadedUrl)
        assertEquals("""{"cmpId":"$ID","appName":"$APP_NAME","reason":"VALIDATION"}""", page.config.toString())
        choose(TCF_CHOICES)
        cmp.showNotice(host)
        idle()
        choose(GCM_CHOICES)

        // restartApp keeps SharedPreferences, so the next run's config carries all four stored
        // strings. Only "ready" is recorded, with no "open", and the consent handed on is the GCM
        // one, which was stored last.
        restartApp()
        runCmp()
        assertEquals(
            """{"cmpId":"$ID","appName":"$APP_NAME","reason":"VALIDATION","tcString":"CQTC.string",""" +
                """"acString":"2~1.35~dv.","pcString":"PC.string","gcmString":"G111"}""",
            page.config.toString()
        )
        assertEquals(listOf("ready"), events)
        assertTrue(ready is GCMConsentApi)

        // The same process is already completed here, and a second "ready" is recorded.
        runCmp() // again in the same process, as when the app's activity is recreated
        assertEquals(listOf("ready", "ready"), events)
    }

    @Test
    fun `the page asking opens the popup`() {
        // While the UI is open, the state is neither running nor completed.
        runCmp()
        assertFalse(CmpStateManager.isRunning())
        assertFalse(isCompleted())
        assertTrue(popup().isShowing)
        // The popup's content is a container whose first child is the page's WebView.
        assertSame(page.webView, (popup().contentView as android.view.ViewGroup).getChildAt(0))
        assertEquals(listOf("open"), events)
    }

    @Test
    fun `TCF consent is stored, handed on and closes the UI`() {
        runCmp()
        choose(TCF_CHOICES)
        // After the TCF answer, each store holds its part: consent strings, cookie choices, the
        // consent mode map and the IABTCF_ keys.
        val consent = CmpTcfGdprConsentRepository.getCmpConsent(app)!!
        assertEquals(listOf("CQTC.string", "2~1.35~dv.", "PC.string"), listOf(consent.tcString, consent.acString, consent.pcString))
        assertEquals(true, CmpTcfGdprConsentRepository.getCookieChoices(app)!!.featureCookiesChoice)
        val gcm = mapOf(ANALYTICS_STORAGE to GRANTED, AD_STORAGE to DENIED)
        assertEquals(gcm, GoogleConsentModeRepository.getGoogleConsentMode(app))
        assertEquals(gcm, gcmUpdate)
        assertEquals("CQTC.string", PreferenceManager.getDefaultSharedPreferences(app).getString("IABTCF_TCString", null))
        assertTrue(isCompleted())
        assertFalse(popup().isShowing)
        // After closing, the host window must be focusable again, so FLAG_NOT_FOCUSABLE has to be
        // cleared.
        assertEquals(0, host.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        // The order matters: the UI closes before the consent is handed on.
        assertEquals(listOf("open", "closed", "ready"), events)
        assertTrue(ready is TCFGDPRConsentApi)
    }

    @Test
    fun `Google Consent Mode consent is stored and handed on`() {
        runCmp()
        choose(GCM_CHOICES)
        // A GCM answer goes to its own repository, separate from the TCF one.
        assertEquals("G111", CmpGcmConsentRepository.getCmpConsent(app)!!.gcmString)
        val gcm = mapOf(AD_USER_DATA to GRANTED, SECURITY_STORAGE to GRANTED)
        assertEquals(gcm, GoogleConsentModeRepository.getGoogleConsentMode(app))
        assertEquals(gcm, gcmUpdate)
        assertTrue(ready is GCMConsentApi)
        assertEquals(gcm, (ready as GCMConsentApi).googleConsentMode)
        assertEquals(CmpType.GOOGLE_CONSENT_MODE, ready!!.cmpType)
    }

    @Test
    fun `the consent API reads what was stored`() {
        runCmp()
        choose(TCF_CHOICES)
        val api = ready as TCFGDPRConsentApi
        assertEquals(CmpType.TCF_V2_GDPR, api.cmpType)
        // Vendors {1,3} read true at ids 1 and 3. Id 11 lies beyond the ten stored characters and
        // reads false.
        assertEquals(listOf(true, false, true, false), (1..4).map { api.isVendorConsentEnabled(it) })
        assertFalse(api.isVendorConsentEnabled(11))
        // Purposes {1,4} read true at ids 1 and 4 only.
        assertEquals(listOf(true, false, false, true), (1..4).map { api.isPurposeConsentEnabled(it) })
        // TCF_CHOICES sets feature and measurement cookies but not user experience cookies.
        assertEquals(listOf(true, false, true), listOf(api.isFeatureCookiesEnabled, api.isUserExperienceCookiesEnabled, api.isMeasurementCookiesEnabled))
        assertEquals(mapOf(ANALYTICS_STORAGE to GRANTED, AD_STORAGE to DENIED), api.googleConsentMode)
    }

    @Test
    fun `consent is shared with web content`() {
        runCmp()
        choose(TCF_CHOICES)
        // The JSON holds appName and the three TCF strings. The WebView script returns it as a
        // quoted literal, and the Custom Tab query URL-encodes it after
        // pubconsent.externalConsent=.
        val json = """{"appName":"$APP_NAME","tcString":"CQTC.string","acString":"2~1.35~dv.","pcString":"PC.string"}"""
        assertTrue(ready!!.javaScriptForWebView.contains("return '$json';"))
        assertEquals("pubconsent.externalConsent=" + URLEncoder.encode(json, "UTF-8"), ready!!.queryStringForCustomTab)
    }

    @Test
    fun `onConsentReady fires on each completion and at once when complete`() {
        // The config has no callbacks, so readiness shows only through the listeners registered
        // here.
        val cmp = runCmp(CmpConfig(ID, APP_NAME))
        val received = mutableListOf<CmpType>()
        cmp.onConsentReady { received += it.cmpType }
        choose(GCM_CHOICES)
        assertEquals(listOf(CmpType.GOOGLE_CONSENT_MODE), received)
        // This listener is registered after completion and fires on a later looper turn, hence the
        // idle before the check. The first listener does not fire again.
        cmp.onConsentReady { received += it.cmpType }
        idle()
        assertEquals(listOf(CmpType.GOOGLE_CONSENT_MODE, CmpType.GOOGLE_CONSENT_MODE), received)
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun `the popup takes the configured size and gravity`() {
        // The h1000dp qualifier fixes the screen height, so the popup height can be checked
        // against a fixed 800.
        CmpUIConfig.configureCenterScreen(host)
        runCmp()
        assertEquals(CmpUIConfig.width, popup().width)
        assertEquals(800, popup().height)
        assertEquals(Gravity.CENTER, (popup().contentView.rootView.layoutParams as WindowManager.LayoutParams).gravity)
    }

    @Test
    fun `DIALOG shows the page in a dialog and removes it on close`() {
        // The UI type and size are set before runCmp so that this run uses them.
        CmpUIConfig.uiType = CmpUIType.DIALOG
        CmpUIConfig.configureHalfScreenTop(host)
        runCmp()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The WebView sits in the dialog's window, and after closing it is detached from any
        // parent.
        assertSame(dialog.window!!.decorView, page.webView!!.rootView)
        assertEquals(CmpUIConfig.height, dialog.window!!.attributes.height)
        assertEquals(Gravity.TOP, dialog.window!!.attributes.gravity)
        choose(TCF_CHOICES)
        assertFalse(dialog.isShowing)
        assertNull(page.webView!!.parent)
    }

    @Test
    fun `FRAGMENT shows the page in the app's container and removes it on close`() {
        CmpUIConfig.uiType = CmpUIType.FRAGMENT
        // CONTAINER is the id restartApp gives the host's content FrameLayout.
        CmpUIConfig.fragmentContainerId = CONTAINER
        runCmp()
        val fragment = host.supportFragmentManager.findFragmentById(CONTAINER)
        assertTrue(fragment is CmpFragment)
        assertSame(fragment!!.view, page.webView!!.parent)
        choose(TCF_CHOICES)
        assertNull(host.supportFragmentManager.findFragmentById(CONTAINER))
        assertNull(page.webView!!.parent)
    }

    @Test
    fun `ACTIVITY shows the page in CmpActivity, blocks back and closes it`() {
        CmpUIConfig.uiType = CmpUIType.ACTIVITY
        runCmp()
        // In ACTIVITY mode the host starts CmpActivity by intent. Robolectric doesn't launch it,
        // so the test builds the activity from that intent.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(CmpActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(CmpActivity::class.java, intent).setup().get()
        assertSame(activity.window.decorView, page.webView!!.rootView)
        // Back is blocked by default, so the activity keeps running.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        choose(TCF_CHOICES)
        // Advancing the clock 1000 ms lets the close run before the check.
        advance(1000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `back leaves CmpActivity when not prevented`() {
        CmpUIConfig.uiType = CmpUIType.ACTIVITY
        // With activityPreventBackPress false, back finishes CmpActivity.
        CmpUIConfig.activityPreventBackPress = false
        runCmp()
        val activity = Robolectric.buildActivity(CmpActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `showNotice asks the page again, and is refused while running`() {
        val cmp = runCmp()
        choose(TCF_CHOICES)
        // After completion, showNotice reloads the page with reason ASK and opens the popup again,
        // bringing the load count to 2.
        cmp.showNotice(host)
        idle()
        assertEquals("ASK", page.config!!["reason"].toString().trim('"'))
        assertEquals(listOf("open", "closed", "ready", "open"), events)
        assertTrue(popup().isShowing)
        assertEquals(2, page.loads)

        // After a restart, run and showNotice are called with no idle between them. Only run
        // loads, bringing the count to 3, so showNotice is refused while run is still running.
        restartApp()
        val restarted = Cmp.createInstance(app)
        restarted.run(host, CmpConfig(ID, APP_NAME, callbacks))
        restarted.showNotice(host)
        idle()
        assertEquals(3, page.loads)
    }

    @Test
    fun `resetUserPreferences empties all four stores`() {
        // Both a TCF and a GCM answer are stored first, so every store has something to clear.
        val cmp = runCmp()
        choose(TCF_CHOICES)
        cmp.showNotice(host)
        idle()
        choose(GCM_CHOICES)
        cmp.resetUserPreferences(app)
        assertNull(CmpTcfGdprConsentRepository.getCmpConsent(app))
        assertNull(CmpTcfGdprConsentRepository.getCookieChoices(app))
        assertNull(CmpGcmConsentRepository.getCmpConsent(app))
        assertNull(GoogleConsentModeRepository.getGoogleConsentMode(app))
        assertEquals("", IabTcfRepository.getVendorConsentsString(app))
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).all.keys.none { it.startsWith("IABTCF_") })
    }

    @Test
    fun `a page that never answers is reloaded with a growing delay, then the error callback fires`() {
        // The page never answers, so every load ends in a timeout.
        page.silent = true
        // RetryConfig's arguments are given by position. The clock steps below show what they
        // produce.
        runCmp(CmpConfig(ID, APP_NAME, callbacks, retryConfig = RetryConfig(3, 100, 2.0, 1000)))
        val webView = shadowOf(page.webView)
        // Each load waits 1000 ms and then the WebView goes to about:blank. The next load follows
        // 200 ms later, then 400 ms. Then, 800 ms after the third timeout, the error fires instead
        // of a fourth load: the waits double, and there are three loads in all.
        advance(1000)
        assertEquals("about:blank", webView.lastLoadedUrl)
        advance(199)
        assertEquals(1, page.loads)
        advance(1)
        assertEquals(2, page.loads)
        advance(1000 + 400)
        assertEquals(3, page.loads)
        advance(1000 + 799)
        assertEquals(emptyList<String>(), events)
        advance(1)
        assertEquals(listOf("error: Error retrieving the CMP from server."), events)
        assertEquals(3, page.loads)
    }

    @Test
    fun `an answer from the page stops the retry timer`() {
        // Only the timeout is set. The page answers, so even ten seconds later nothing has been
        // reloaded.
        runCmp(CmpConfig(ID, APP_NAME, callbacks, retryConfig = RetryConfig(timeout = 1000)))
        advance(10_000)
        assertEquals(1, page.loads)
        assertEquals(ConsentPage.URL, shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun `an http link in the page opens outside the WebView`() {
        runCmp()
        // An https link returns true and is handed to an ACTION_VIEW intent outside the WebView. A
        // mailto link is not taken and returns false.
        assertTrue(page.navigate("https://example.com/privacy"))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.com/privacy"), intent.data)
        assertFalse(page.navigate("mailto:dpo@example.com"))
    }

    @Test
    fun `debug switches logging to verbose`() {
        // debug = true lowers the log level so DEBUG messages appear under the tag. restartApp
        // sets it back to WARN.
        runCmp(CmpConfig(ID, APP_NAME, callbacks, debug = true))
        assertTrue(ShadowLog.getLogsForTag("PUBCONSENT_CMP").any { it.type == Log.DEBUG && it.msg == "getCmpConfig reason: VALIDATION" })
    }
}
