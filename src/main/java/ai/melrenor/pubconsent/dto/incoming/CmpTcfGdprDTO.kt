/*
 * Holds one consent payload (TCF fields, GDPR consent, optional cookie choices and Google consent
 * mode statuses) and converts it to and from JSON with kotlinx.serialization. Both directions
 * build a lenient Json configuration that skips unknown keys, and both report failures as
 * IllegalArgumentException.
 */
package ai.melrenor.pubconsent.dto.incoming

import ai.melrenor.pubconsent.dto.GoogleConsentModeStatus
import ai.melrenor.pubconsent.dto.GoogleConsentModeType
import ai.melrenor.pubconsent.utility.CmpLogger
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * No property has a default value, so every key must appear in the input, even for nullable
 * properties, or decoding fails.
 */
@Serializable
data class CmpTcfGdprDTO(
    val reason: String?,
    val IABTCF_FIELDS: TCF,
    val consentDTO: CmpGdpr,
    val cookiesChoices: CookiesChoices?,
    val googleConsentMode: Map<GoogleConsentModeType, GoogleConsentModeStatus>?

) {

    companion object {
        fun fromJson(json: String): CmpTcfGdprDTO {
            return try {
                // A fresh configuration is built on each call, so unexpected extra keys are
                // ignored rather than rejected.
                val jsonConfig = Json {
                    isLenient = true
                    ignoreUnknownKeys = true
                }
                jsonConfig.decodeFromString(serializer(), json)
            } catch (e: SerializationException) {
                // Handle missing fields or errors in parsing
                val errorMessage = "Error parsing JSON. Missing fields: ${e.message}"
                // Any SerializationException takes this branch, including malformed syntax as well
                // as absent keys; it is logged and then rethrown with the original as cause.
                CmpLogger.e(errorMessage)
                throw IllegalArgumentException(errorMessage, e)
            } catch (e: Exception) {
                // Handle any other exceptions
                val errorMessage = "Error parsing JSON: ${e.message}"
                CmpLogger.e(errorMessage)
                throw IllegalArgumentException(errorMessage, e)
            }
        }
    }

    fun toJson(): String{
        return try {
            val jsonConfig = Json {
                isLenient = true
                ignoreUnknownKeys = true
            }
            // Encoding goes through a JsonElement whose toString gives compact JSON, and any
            // failure is wrapped in IllegalArgumentException.
            jsonConfig.encodeToJsonElement(serializer(),this).toString()
        }catch (e: Exception){
            throw IllegalArgumentException("Error serializing JSON: ${e.message}")
        }
    }
}
