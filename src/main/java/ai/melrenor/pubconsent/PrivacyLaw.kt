package ai.melrenor.pubconsent

/**
 * The applicable privacy regulation that applies to a particular publisher page
 */
enum class PrivacyLaw {
    //is the interface between Consent Management Platforms (CMPs), Vendors, and websites or other publishers.
    TCF_V2_GDPR
}
