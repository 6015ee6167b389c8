/*
 * Helpers for sharing consent: a connectivity check, handling of WebView startup failures, and
 * builders that pass a consent string either to a WebView as injected JavaScript or to a Custom
 * Tab as a query parameter. handleWebViewException only logs failures that look like a missing or
 * disabled WebView and rethrows every other exception.
 */
package ai.melrenor.pubconsent.utility

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

@SuppressLint("ServiceCast")
fun isNetworkAvailable(context: Context): Boolean {
    val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    // API 23 and later read the capabilities of the active network, while earlier versions use
    // NetworkInfo; a missing service or no active network gives false.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val networkCapabilities = connManager?.getNetworkCapabilities(connManager.activeNetwork)
        networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    } else {
        val activeNetwork = connManager?.activeNetworkInfo
        // Parsed as (isConnectedOrConnecting ?: false) && (isAvailable ?: false), because ?: binds
        // tighter than &&.
        activeNetwork?.isConnectedOrConnecting ?: false && activeNetwork?.isAvailable ?: false
    }
}

fun isWebViewMissingException(exception: Exception): Boolean {
    val message = exception.message ?: return false

    // The exception must be a RuntimeException and its message must contain one of these
    // substrings.
    return (exception is RuntimeException &&
            (message.contains("WebView provider") ||
                    message.contains("No WebView installed") ||
                    message.contains("Cannot load WebView") ||
                    message.contains("disableWebView") ||
                    message.contains("WebView is disabled") ||
                    message.contains("Error inflating class android.webkit.WebView")))
}

fun handleWebViewException(exception: Exception) {
    if (isWebViewMissingException(exception)) {
        handleMissingWebViewException(exception)
    } else {
        throw exception
    }
}

fun handleMissingWebViewException(e: Exception) {
    val errorMessage = e.message ?: "Error initializing WebView"
    CmpLogger.e(errorMessage)
}

fun encodeURIComponent(value: String): String {
    // Form encoding turns spaces into + rather than %20, so "a b" becomes "a+b".
    return URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
}

// Exposes the consent to the page and signals that it is available.
fun buildJavaScriptForWebView(consentSharingDTO: String) = """
            |window.PubConsentSharingAPI = {
            |   getConsent: function fromAndroidAppSDK() {
            |       return '$consentSharingDTO';
            |   }
            |};
            |const event = new Event("PubConsentSharingAPIReady");
            |window.dispatchEvent(event);
        """.trimMargin()


fun buildQueryStringForCustomTab(consentSharingDTO: String): String {
    return "pubconsent.externalConsent=${encodeURIComponent(consentSharingDTO)}"
}
