/*
 * Converts exact, case-sensitive CMP type names to CmpType, else null.
 */
package ai.melrenor.pubconsent

internal fun String.toCmpType(): CmpType? {
    return if (this == "TCF-V2-GDPR")
        CmpType.TCF_V2_GDPR
    else if (this == "GOOGLE-CONSENT-MODE")
        CmpType.GOOGLE_CONSENT_MODE
    else null
}
