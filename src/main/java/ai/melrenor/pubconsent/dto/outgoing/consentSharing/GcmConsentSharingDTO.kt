/*
 * Serializable outgoing consent-sharing record pairing the app name with an optional consent
 * string.
 */
package ai.melrenor.pubconsent.dto.outgoing.consentSharing

import kotlinx.serialization.Serializable

@Serializable
data class GcmConsentSharingDTO(
    override val appName: String,
    /// Google Consent Mode
    val gcmString: String? = null
) : ConsentSharingDTO {
    companion object
}
