package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import ai.melrenor.pubconsent.stubs.ConsentPage
import ai.melrenor.pubconsent.ui.CmpUIConfig
import ai.melrenor.pubconsent.ui.support.CmpActivity
import ai.melrenor.pubconsent.ui.view.CmpViewActivityType
import ai.melrenor.pubconsent.utility.CmpLogger
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Log
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/**
 * A host app for each test: a FragmentActivity with a fragment container, a network with internet,
 * the consent page stand-in served, and callbacks that record what the app receives.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CmpTestSupport {
    lateinit var app: Application
    lateinit var page: ConsentPage
    lateinit var host: FragmentActivity
    /**
     * An ordered record of "open", "closed", "ready" and "error: " plus the message, which tests
     * compare as whole lists.
     */
    val events = mutableListOf<String>()
    var ready: ConsentApiInterface? = null
    var gcmUpdate: Map<GoogleConsentModeType, GoogleConsentModeStatus>? = null

    /**
     * runCmp passes these by default. A test that builds its own config without them records
     * nothing in events.
     */
    val callbacks = CmpCallbacks(
        onConsentReadyCallback = object : OnConsentReadyCallback {
            override fun onConsentReady(consentApiInterface: ConsentApiInterface) {
                ready = consentApiInterface
                events += "ready"
            }
        },
        onCmpUIClosedCallback = object : OnCloseUICallback {
            override fun onCmpUIClosed() {
                events += "closed"
            }
        },
        onCmpUIOpenCallback = object : OnOpenUICallback {
            override fun onCmpUIOpen() {
                events += "open"
            }
        },
        onErrorCallback = object : OnErrorCallback {
            override fun onError(message: String) {
                events += "error: $message"
            }
        },
        onGoogleConsentModeCallback = object : OnGoogleConsentModeCallback {
            override fun update(googleConsentModeMap: Map<GoogleConsentModeType, GoogleConsentModeStatus>) {
                gcmUpdate = googleConsentModeMap
            }
        }
    )

    @Before
    fun startApp() {
        app = RuntimeEnvironment.getApplication()
        restartApp()
        setInternet(true)
    }

    /**
     * A new app process: the library's singletons as at start, a new page load and host activity;
     * what is stored (SharedPreferences, the page's own storage) stays.
     */
    fun restartApp() {
        // currentState is private, so reflection sets it to the first declared constant of the
        // nested State enum.
        CmpStateManager::class.java.getDeclaredField("currentState").apply { isAccessible = true }
            .set(CmpStateManager, Class.forName("ai.melrenor.pubconsent.CmpStateManager\$State").enumConstants[0])
        CmpStateManager.currentCmpType = null
        CmpStateManager.callOnConsentReadyQueue.clear()
        CmpStateManager.setCallbacks()
        // Clears Cmp's cached instance, so the next createInstance builds a new one.
        Cmp::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CmpUIConfig.reset()
        CmpViewActivityType.cmpWebView = null
        CmpViewActivityType.currentActivity = null
        CmpActivity.onErrorCallback = null
        // At WARN, DEBUG messages stay hidden until a test runs with debug on.
        CmpLogger.setLogLevel(Log.WARN)
        // The page is created once per test, so the same page object and its load count carry
        // across restarts.
        if (!::page.isInitialized) page = ConsentPage()
        ConsentPage.served = page
        events.clear()
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The content view gets the id CONTAINER, which FRAGMENT-mode tests set as
        // fragmentContainerId.
        host.setContentView(FrameLayout(host).apply { id = CONTAINER })
    }

    fun setInternet(on: Boolean) {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // When off, the network is still there but lacks the INTERNET capability.
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Cmp.createInstance + cmp.run as an app calls them, then the page's load runs. */
    fun runCmp(config: CmpConfig = CmpConfig(ID, APP_NAME, callbacks)): Cmp {
        val cmp = Cmp.createInstance(app)
        cmp.run(host, config)
        // idle lets the queued page load and the page's first answer run before runCmp returns.
        idle()
        return cmp
    }

    fun choose(choices: ConsentPage.Choices) {
        page.choose(choices)
        idle()
    }

    /**
     * Runs the main-looper tasks that are due now. advance also moves the clock, so delayed
     * retries and timeouts can fire.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Whether the CMP state machine is COMPLETED: a consent ready callback then fires at once. */
    fun isCompleted(): Boolean {
        var fired = false
        // The probe is registered and its queue entry is then removed from the end, so it can't
        // fire on a later completion. idle then lets an immediate call run.
        CmpStateManager.callOnConsentReady { fired = true }
        CmpStateManager.callOnConsentReadyQueue.removeAt(CmpStateManager.callOnConsentReadyQueue.lastIndex)
        idle()
        return fired
    }

    companion object {
        const val ID = "profile-42"
        const val APP_NAME = "Test App"
        /**
         * Any id works here, as long as restartApp and the FRAGMENT tests use the same value.
         */
        const val CONTAINER = 0x7f0a0001

        /**
         * Sets every optional TCF part, so one answer fills every IABTCF_ key. For example,
         * vendors {1,3} are stored as "1010000000" and restriction 2 as
         * IABTCF_PublisherRestrictions2.
         */
        val TCF_CHOICES = ConsentPage.Choices(
            tcString = "CQTC.string",
            acString = "2~1.35~dv.",
            pcString = "PC.string",
            vendors = setOf(1, 3),
            vendorInterests = setOf(2),
            purposes = setOf(1, 4),
            purposeInterests = setOf(2, 7),
            specialFeatures = setOf(2),
            publisherPurposes = setOf(1),
            publisherInterests = setOf(3),
            customPurposes = setOf(2),
            customInterests = setOf(1),
            restrictions = mapOf(2 to "0120"),
            featureCookies = true,
            measurementCookies = true,
            googleConsentMode = mapOf("analytics_storage" to "granted", "ad_storage" to "denied")
        )

        val GCM_CHOICES = ConsentPage.Choices(
            type = ConsentPage.GCM,
            gcmString = "G111",
            googleConsentMode = mapOf("ad_user_data" to "granted", "security_storage" to "granted")
        )
    }
}
