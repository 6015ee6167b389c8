package ai.melrenor.pubconsent.dto.outgoing.consentSharing

import kotlinx.serialization.Serializable

/**
 * Each string defaults to null, so decoded payloads may omit any of them.
 */
@Serializable
data class TCFGdprConsentSharingDTO(
    override val appName: String,
    /// IAB Consent
    val tcString: String? = null, // Transparency & Consent String
    /// Google Adtech Providers
    val acString: String? = null,
    /// Publisher Custom Consent
    val pcString: String? = null, // Publisher Custom String
) : ConsentSharingDTO {
    companion object
}
