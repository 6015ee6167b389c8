/*
 * Serializable record of TCF GDPR consent strings and flags. Every field is nullable and uses its
 * own name as its JSON key.
 */
package ai.melrenor.pubconsent.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CmpTcfGdprConsent(
    @SerialName("tcString") val tcString: String?,
    @SerialName("acString") val acString: String?,
    @SerialName("pcString") val pcString: String?,
    @SerialName("gdprApplies") val gdprApplies: Boolean?,
    @SerialName("googleConsentMode") val googleConsentMode: Boolean?
)
