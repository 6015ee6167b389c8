/*
 * Shows how an app asks for consent and what it gets back. onCreate builds callbacks that print
 * each UI open, UI close, error and Google Consent Mode update. It then creates the Cmp instance
 * from the application context, runs it on this activity with a profile id and an app name, and
 * registers a consent-ready listener. When consent arrives, report prints its type. It then prints
 * what that API subtype offers: vendor and purpose answers, cookie flags or the consent mode map.
 * Last it prints the two strings for sharing consent with a WebView or a Custom Tab.
 */
package ai.melrenor.pubconsent.example

import ai.melrenor.pubconsent.Cmp
import ai.melrenor.pubconsent.CmpCallbacks
import ai.melrenor.pubconsent.CmpConfig
import ai.melrenor.pubconsent.ConsentApiInterface
import ai.melrenor.pubconsent.GCMConsentApi
import ai.melrenor.pubconsent.OnCloseUICallback
import ai.melrenor.pubconsent.OnErrorCallback
import ai.melrenor.pubconsent.OnGoogleConsentModeCallback
import ai.melrenor.pubconsent.OnOpenUICallback
import ai.melrenor.pubconsent.TCFGDPRConsentApi
import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * An app's Activity: it asks for consent as the KDoc of Cmp shows, and prints what it receives.
 */
class ExampleActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only four callbacks are set here; the consent itself comes through the onConsentReady
        // listener below, not through a callback.
        val callbacks = CmpCallbacks(
            onCmpUIOpenCallback = object : OnOpenUICallback {
                override fun onCmpUIOpen() = println("app: consent notice shown")
            },
            onCmpUIClosedCallback = object : OnCloseUICallback {
                override fun onCmpUIClosed() = println("app: consent notice closed")
            },
            onErrorCallback = object : OnErrorCallback {
                override fun onError(message: String) = println("app: error: $message")
            },
            onGoogleConsentModeCallback = object : OnGoogleConsentModeCallback {
                override fun update(googleConsentModeMap: Map<GoogleConsentModeType, GoogleConsentModeStatus>) =
                    println("app: Google Consent Mode update: $googleConsentModeMap")
            }
        )

        // createInstance takes the application context, while the activity is passed separately to
        // run as the host.
        val cmp = Cmp.createInstance(applicationContext)
        cmp.run(this, CmpConfig("example-profile", "Example App", callbacks))
        // The listener is registered after run. The tests show that a listener added once consent
        // is complete still fires.
        cmp.onConsentReady { report(it) }
    }

    private fun report(consent: ConsentApiInterface) {
        println("app: consent ready, type ${consent.cmpType}")
        // Ids 1 to 4 are only sampled for printing. An id past the stored bit string reads as
        // false.
        if (consent is TCFGDPRConsentApi) {
            (1..4).forEach { println("app:   vendor $it consent: ${consent.isVendorConsentEnabled(it)}") }
            (1..4).forEach { println("app:   purpose $it consent: ${consent.isPurposeConsentEnabled(it)}") }
            println("app:   feature cookies: ${consent.isFeatureCookiesEnabled}")
            println("app:   user experience cookies: ${consent.isUserExperienceCookiesEnabled}")
            println("app:   measurement cookies: ${consent.isMeasurementCookiesEnabled}")
            println("app:   Google Consent Mode: ${consent.googleConsentMode}")
        }
        // A consent of this type offers the consent mode map as its own member, so only that map
        // is printed.
        if (consent is GCMConsentApi) {
            println("app:   Google Consent Mode: ${consent.googleConsentMode}")
        }
        // Both sharing forms come from ConsentApiInterface, so they print for either consent type.
        println("app:   JavaScript for a WebView:\n${consent.javaScriptForWebView}")
        println("app:   query string for a Custom Tab: ${consent.queryStringForCustomTab}")
    }
}
