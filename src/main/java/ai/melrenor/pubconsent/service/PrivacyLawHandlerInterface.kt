package ai.melrenor.pubconsent.service

import android.content.Context

/**
 * Interface for handling privacy law specific consent data received from the CMP
 *
 */
internal interface PrivacyLawHandlerInterface {
    /**
     * Handles preferences
     *
     * @param data Data containing preferences
     */
    fun handlePreferences(context: Context, data: String)
}
