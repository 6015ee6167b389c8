/*
 * Gives each consent source one shared payload string, consentSharingDTO; default getters rebuild
 * a WebView script and a Custom Tab query string from it on every read.
 */
package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.utility.buildJavaScriptForWebView
import ai.melrenor.pubconsent.utility.buildQueryStringForCustomTab

interface ConsentApiInterface {
    val cmpType: CmpType
    val consentSharingDTO: String
    val javaScriptForWebView: String
        get() = buildJavaScriptForWebView(consentSharingDTO)
    val queryStringForCustomTab: String
        get() = buildQueryStringForCustomTab(consentSharingDTO)
}
