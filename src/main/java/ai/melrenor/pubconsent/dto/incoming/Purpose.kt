/*
 * Carries a purpose's consents and legitimateInterests strings; both are non-null and have no
 * defaults, so decoding needs each key.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Purpose(
    @SerialName("consents")
    val consents: String,
    @SerialName("legitimateInterests")
    val legitimateInterests: String
)
