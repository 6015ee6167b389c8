/*
 * Serializable holder for one nullable string, written to JSON under the key gcmString.
 */
package ai.melrenor.pubconsent.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CmpGcmConsent(@SerialName("gcmString") val gcmString: String?)
