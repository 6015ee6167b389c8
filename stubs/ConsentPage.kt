/*
 * STAND-IN for the consent page that CmpWebView loads (https://cdn.melrenor.ai/prod-android/index.html).
 * That page is the maker's and cannot be had here, and Robolectric runs no page or JavaScript, so this
 * small class plays the page's part through the bridge the WebView holds under the name
 * "WebViewConnectorAPI": it reads getCmpConfig(), and calls onConsentRequired / onConsentReady(type, json)
 * with a payload built from the user's choices that its caller gives it, in the shape the dto/incoming
 * classes read. The TC, AC, PC and GCM strings are taken as given: there is no TC-string encoder.
 * Compiled for the tests and the example only; registered as a Robolectric shadow in robolectric.properties.
 */
package ai.melrenor.pubconsent.stubs

import ai.melrenor.pubconsent.WebViewConnectorAPI
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The page as served: the CMP's own identity and its vendor list size. [silent] makes it a page that
 * never loads, so nothing ever answers the library.
 */
class ConsentPage(
    private val cmpId: Int = 300,
    private val cmpVersion: Int = 2,
    private val policyVersion: Int = 5,
    private val publisherCC: String = "DE",
    private val vendorCount: Int = 10,
    var silent: Boolean = false
) {
    /**
     * What the user chose on the page. Sets hold the ids given consent (or legitimate interest);
     * a null [customPurposes] or [restrictions] is sent as JSON null.
     */
    data class Choices(
        val type: String = TCF,
        val tcString: String = "",
        val acString: String = "",
        val pcString: String = "",
        val gcmString: String = "",
        val gdprApplies: Boolean = true,
        val vendors: Set<Int> = emptySet(),
        val vendorInterests: Set<Int> = emptySet(),
        val purposes: Set<Int> = emptySet(),
        val purposeInterests: Set<Int> = emptySet(),
        val specialFeatures: Set<Int> = emptySet(),
        val publisherPurposes: Set<Int> = emptySet(),
        val publisherInterests: Set<Int> = emptySet(),
        val customPurposes: Set<Int>? = null,
        val customInterests: Set<Int> = emptySet(),
        val restrictions: Map<Int, String>? = null,
        val featureCookies: Boolean = false,
        val userExperienceCookies: Boolean = false,
        val measurementCookies: Boolean = false,
        val googleConsentMode: Map<String, String>? = null
    )

    /** The WebView that loaded this page last, and how many times it was loaded. */
    var webView: WebView? = null
        private set
    var loads = 0
        private set

    /** What getCmpConfig() gave on the last load. */
    var config: JsonObject? = null
        private set

    /** The page's own web storage: the choices made last. */
    private var saved: Choices? = null

    val bridge: WebViewConnectorAPI
        get() = shadowOf(webView).getJavascriptInterface(BRIDGE) as WebViewConnectorAPI

    fun load(webView: WebView) {
        this.webView = webView
        loads++
        if (silent) return
        val config = Json.parseToJsonElement(bridge.getCmpConfig()).jsonObject
        this.config = config
        val reason = config["reason"]?.jsonPrimitive?.content
        val known = saved?.let { config[if (it.type == GCM) "gcmString" else "tcString"] != null } ?: false
        if (reason == "VALIDATION" && known) {
            answer(saved!!)
        } else {
            bridge.onConsentRequired(buildJsonObject { put("reason", reason) }.toString())
        }
    }

    /** The user's choices on the notice: saved in the page's storage and sent to the app. */
    fun choose(choices: Choices) {
        saved = choices
        answer(choices)
    }

    /** The user follows a link in the page: the WebView asks its client whether to load it. */
    fun navigate(url: String): Boolean {
        @Suppress("DEPRECATION")
        return webView!!.webViewClient.shouldOverrideUrlLoading(webView, url)
    }

    private fun answer(choices: Choices) {
        val reason = config?.get("reason")?.jsonPrimitive?.content
        val payload = if (choices.type == GCM) gcmPayload(choices, reason) else tcfPayload(choices, reason)
        bridge.onConsentReady(choices.type, payload.toString())
    }

    private fun gcmPayload(c: Choices, reason: String?) = buildJsonObject {
        put("reason", reason)
        putJsonObject("consentDTO") { put("gcmString", c.gcmString) }
        putGoogleConsentMode(c)
    }

    private fun tcfPayload(c: Choices, reason: String?) = buildJsonObject {
        put("reason", reason)
        putJsonObject("IABTCF_FIELDS") {
            put("cmpId", cmpId)
            put("cmpVersion", cmpVersion)
            put("gdprApplies", c.gdprApplies)
            put("tcfPolicyVersion", policyVersion)
            put("tcString", c.tcString)
            put("eventStatus", if (reason == "VALIDATION") "tcloaded" else "useractioncomplete")
            put("cmpStatus", "loaded")
            put("isServiceSpecific", true)
            put("useNonStandardTexts", false)
            put("publisherCC", publisherCC)
            put("purposeOneTreatment", false)
            putJsonObject("publisher") {
                put("consents", bits(c.publisherPurposes, PURPOSES))
                put("legitimateInterests", bits(c.publisherInterests, PURPOSES))
                if (c.customPurposes == null) put("customPurpose", JsonNull) else putJsonObject("customPurpose") {
                    val count = (c.customPurposes + c.customInterests).maxOrNull() ?: 0
                    put("consents", bits(c.customPurposes, count))
                    put("legitimateInterests", bits(c.customInterests, count))
                }
                if (c.restrictions == null) put("restrictions", JsonNull) else putJsonObject("restrictions") {
                    c.restrictions.forEach { (purposeId, vendors) -> put(purposeId.toString(), vendors) }
                }
            }
            putJsonObject("purpose") {
                put("consents", bits(c.purposes, PURPOSES))
                put("legitimateInterests", bits(c.purposeInterests, PURPOSES))
            }
            putJsonObject("vendor") {
                put("consents", bits(c.vendors, vendorCount))
                put("legitimateInterests", bits(c.vendorInterests, vendorCount))
            }
            put("specialFeatureOptins", bits(c.specialFeatures, SPECIAL_FEATURES))
        }
        putJsonObject("consentDTO") {
            put("pcString", c.pcString)
            put("tcString", c.tcString)
            put("acString", c.acString)
            put("gdprApplies", c.gdprApplies)
            put("googleConsentMode", c.googleConsentMode != null)
        }
        putJsonObject("cookiesChoices") {
            put("featureCookiesChoice", c.featureCookies)
            put("userExperienceCookiesChoice", c.userExperienceCookies)
            put("measurementCookiesChoice", c.measurementCookies)
        }
        putGoogleConsentMode(c)
    }

    private fun JsonObjectBuilder.putGoogleConsentMode(c: Choices) {
        if (c.googleConsentMode == null) put("googleConsentMode", JsonNull) else putJsonObject("googleConsentMode") {
            c.googleConsentMode.forEach { (type, status) -> put(type, status) }
        }
    }

    /** '1' at position id - 1 for each id in the set, '0' elsewhere. */
    private fun bits(ids: Set<Int>, count: Int) = (1..count).joinToString("") { if (it in ids) "1" else "0" }

    companion object {
        const val URL = "https://cdn.melrenor.ai/prod-android/index.html"
        const val TCF = "TCF-V2-GDPR"
        const val GCM = "GOOGLE-CONSENT-MODE"
        private const val BRIDGE = "WebViewConnectorAPI"
        private const val PURPOSES = 11
        private const val SPECIAL_FEATURES = 2

        /** The page served at [URL]; with none, a load of it does nothing. */
        var served: ConsentPage? = null
    }
}

/**
 * Robolectric's WebView, which also lets the served [ConsentPage] run once the WebView is asked to load
 * its URL, after the load returns, as a real page does.
 */
@Implements(WebView::class)
class ConsentPageWebViewShadow : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        val webView = realView as WebView
        if (url == ConsentPage.URL) {
            ConsentPage.served?.let { page -> Handler(Looper.getMainLooper()).post { page.load(webView) } }
        }
    }
}
