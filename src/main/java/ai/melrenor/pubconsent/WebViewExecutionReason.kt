/*
 * Tells the consent page to validate stored consent or ask the user.
 */
package ai.melrenor.pubconsent

enum class WebViewExecutionReason {
    VALIDATION,
    ASK
}
