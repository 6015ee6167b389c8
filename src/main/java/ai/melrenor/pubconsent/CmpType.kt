/*
 * Lists the consent kinds that CmpStateManager passes to consent-ready callbacks.
 */
package ai.melrenor.pubconsent

enum class CmpType {
    TCF_V2_GDPR,
    GOOGLE_CONSENT_MODE
}
