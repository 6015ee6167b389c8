package ai.melrenor.pubconsent.example

import ai.melrenor.pubconsent.stubs.ConsentPage
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the example app under Robolectric with the consent page stand-in: the app starts, the page
 * asks, the user makes the choices below, and the app prints what it received.
 * Run with: mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        // The device has a network with internet (Robolectric's default has none).
        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val page = ConsentPage()
        ConsentPage.served = page
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()

        println("user: accepts vendors 1 and 3, purposes 1 and 2, feature cookies, analytics storage")
        page.choose(
            ConsentPage.Choices(
                tcString = "CQExampleTCString",
                acString = "2~1.35~dv.",
                vendors = setOf(1, 3),
                purposes = setOf(1, 2),
                featureCookies = true,
                googleConsentMode = mapOf("analytics_storage" to "granted", "ad_storage" to "denied")
            )
        )
        shadowOf(Looper.getMainLooper()).idle()
    }
}
