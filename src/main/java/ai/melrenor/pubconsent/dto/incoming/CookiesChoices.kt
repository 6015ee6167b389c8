/*
 * Serializable holder of three required boolean choices for feature, user experience and
 * measurement cookies.
 */
package ai.melrenor.pubconsent.dto.incoming

import kotlinx.serialization.Serializable

@Serializable
data class CookiesChoices(
    val featureCookiesChoice: Boolean,
    val userExperienceCookiesChoice: Boolean,
    val measurementCookiesChoice: Boolean
)
