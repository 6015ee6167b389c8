/*
 * Holds an outgoing configuration (identifiers, execution reason and optional consent strings) and
 * encodes it as a JSON string.
 */
package ai.melrenor.pubconsent.dto.outgoing

import ai.melrenor.pubconsent.WebViewExecutionReason
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class CmpConfigDTO(
    val cmpId: String,
    val appName: String,
    val reason: WebViewExecutionReason,
    val tcString: String? = null,
    val acString: String? = null,
    val pcString: String? = null,
    val gcmString: String? = null
) {
    fun toJson(): String {
        return try {
            // Both settings only affect decoding. Because defaults are not encoded, a null consent
            // string such as tcString is left out of the output entirely.
            val jsonConfig = Json {
                isLenient = true
                ignoreUnknownKeys = true
            }
            jsonConfig.encodeToJsonElement(serializer(), this).toString()
        } catch (e: Exception) {
            // Any serialization failure is rethrown carrying only the original message, without
            // the cause attached.
            throw IllegalArgumentException("Error serializing JSON: ${e.message}")
        }
    }
}
