/*
 * Holds the consent strings and the GDPR-applies flag as a serializable record, each field
 * nullable and under a fixed JSON name.
 */
package ai.melrenor.pubconsent.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CmpConsent(
    @SerialName("tcString") val tcString: String?,
    @SerialName("acString") val acString: String?,
    @SerialName("pcString") val pcString: String?,
    @SerialName("gdprApplies") val gdprApplies: Boolean?
)
