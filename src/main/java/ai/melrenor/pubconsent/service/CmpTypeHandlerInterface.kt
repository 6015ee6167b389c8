package ai.melrenor.pubconsent.service

import android.content.Context

/**
 * Interface to be implemented by classes handling CMP preferences.
 */
interface CmpTypeHandlerInterface {
    /**
     * Handles the preferences retrieved from CMP.
     *
     * @param context The application context.
     * @param data The CMP preferences in JSON format.
     */
    fun handlePreferences(context: Context, data: String)
}
