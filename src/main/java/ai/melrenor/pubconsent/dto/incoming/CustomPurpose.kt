/*
 * Serializable pair of strings, consents and legitimate interests, both required when decoding.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class CustomPurpose(
    val consents: String, val legitimateInterests: String
)
