/*
 * Groups three consent strings with the gdprApplies and googleConsentMode flags as one
 * kotlinx.serialization record.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless all five keys are present.
 */
@Serializable
data class CmpGdpr(
    @SerialName("pcString")
    val pcString: String,
    @SerialName("tcString")
    val tcString: String,
    @SerialName("acString")
    val acString: String,
    @SerialName("gdprApplies")
    val gdprApplies: Boolean,
    @SerialName("googleConsentMode")
    val googleConsentMode: Boolean
)
