/*
 * Enumerates three consent states, serialized under their lowercase SerialName values instead of
 * the Kotlin constant names.
 */
package ai.melrenor.pubconsent.dto

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
enum class GoogleConsentModeStatus {
    @SerialName("granted")
    GRANTED,

    @SerialName("denied")
    DENIED,

    @SerialName("unknown")
    UNKNOWN
}
