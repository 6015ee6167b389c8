/*
 * Carries a vendor's consents and legitimateInterests strings, which kotlinx.serialization maps to
 * identically named keys.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
    @SerialName("consents")
    val consents: String,
    @SerialName("legitimateInterests")
    val legitimateInterests: String
)
