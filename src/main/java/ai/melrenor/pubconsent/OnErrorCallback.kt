package ai.melrenor.pubconsent

import androidx.annotation.Keep

/**
 * Kept through code shrinking because host apps implement this callback.
 */
@Keep
interface OnErrorCallback {
    /**
     * Returning the Error message
     *
     * @param message String with the detailed error message
     */
    fun onError(message: String)
}
