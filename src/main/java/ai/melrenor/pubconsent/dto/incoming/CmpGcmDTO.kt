package ai.melrenor.pubconsent.dto.incoming

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import ai.melrenor.pubconsent.utility.CmpLogger
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Represents the consent data with Google Consent Mode.
 */
@Serializable
data class CmpGcmDTO(
    val reason:String,
    val consentDTO: CmpGcm,
    val googleConsentMode: Map<GoogleConsentModeType, GoogleConsentModeStatus>
) {
    /**
     * Converts the object to a JSON string.
     * Encodes through [Json.encodeToJsonElement] with the explicit class serializer.
     */
    fun toJson(): String {
        return try {
            val jsonConfig = Json {
                isLenient = true
                ignoreUnknownKeys = true
            }
            jsonConfig.encodeToJsonElement(serializer(), this).toString()
        } catch (e: Exception) {
            // Unlike fromJson, this path logs nothing and passes on only the message text.
            throw IllegalArgumentException("Error serializing JSON: ${e.message}")
        }
    }

    companion object {
        /**
         * Parses a JSON string into a [CmpGcmDTO].
         * Decodes with the explicit class serializer; any failure is logged and
         * rethrown as [IllegalArgumentException].
         */
        fun fromJson(json: String): CmpGcmDTO {
            return try {
                // Extra keys in the payload are skipped rather than failing the decode, and
                // isLenient also accepts unquoted keys and string values.
                val jsonConfig = Json {
                    isLenient = true
                    ignoreUnknownKeys = true
                }
                jsonConfig.decodeFromString(serializer(), json)
            } catch (e: SerializationException) {
                // Malformed input and absent required fields both land here. This catch must stay
                // above the generic Exception catch, or it would never be reached.
                val errorMessage = "Error parsing JSON. Missing fields: ${e.message}"
                CmpLogger.e(errorMessage)
                throw IllegalArgumentException(errorMessage, e)
            } catch (e: Exception) {
                val errorMessage = "Error parsing JSON: ${e.message}"
                CmpLogger.e(errorMessage)
                throw IllegalArgumentException(errorMessage, e)
            }
        }
    }
}
