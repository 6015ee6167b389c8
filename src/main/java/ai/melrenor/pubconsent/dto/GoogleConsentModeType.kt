/*
 * Enumerates seven consent types, each mapped by SerialName to a snake_case key, so JSON uses
 * those keys instead of the constant names.
 */
package ai.melrenor.pubconsent.dto

import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keep asks code shrinkers to retain this enum and its constants.
 */
@Keep
@Serializable
enum class GoogleConsentModeType {
    @SerialName("analytics_storage")
    ANALYTICS_STORAGE,

    @SerialName("ad_storage")
    AD_STORAGE,

    @SerialName("ad_user_data")
    AD_USER_DATA,

    @SerialName("ad_personalization")
    AD_PERSONALIZATION,

    @SerialName("functionality_storage")
    FUNCTIONALITY_STORAGE,

    @SerialName("personalization_storage")
    PERSONALIZATION_STORAGE,

    @SerialName("security_storage")
    SECURITY_STORAGE
}
