package ai.melrenor.pubconsent.dto.outgoing.consentSharing

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Consent shared with web content, as JSON through the implementing class's own serializer.
 */
interface ConsentSharingDTO {
    val appName: String

    fun toJson(): String {
        return try {
            Json.encodeToJsonElement(serializer(javaClass), this).toString()
        } catch (e: Exception) {
            throw IllegalArgumentException("Error serializing JSON: ${e.message}")
        }
    }
}
