/*
 * Wraps one string, serialized to and from JSON under the key gcmString.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CmpGcm(
    @SerialName("gcmString")
    val gcmString: String
)
