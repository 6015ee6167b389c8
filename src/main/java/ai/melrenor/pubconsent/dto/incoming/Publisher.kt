/*
 * Decoded by kotlinx.serialization from publisher JSON; consents and legitimateInterests must be
 * non-null strings, while customPurpose and restrictions may be null.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Publisher(
    @SerialName("consents")
    val consents: String,
    @SerialName("legitimateInterests")
    val legitimateInterests: String,
    @SerialName("customPurpose")
    val customPurpose: CustomPurpose?,
    @SerialName("restrictions")
    val restrictions: Map<String, String>?
)
