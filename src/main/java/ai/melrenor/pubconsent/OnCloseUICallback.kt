package ai.melrenor.pubconsent

import androidx.annotation.Keep

/**
 * Kept through code shrinking because host apps implement this callback.
 */
@Keep
interface OnCloseUICallback {
    /**
     * Callback will be executed when the consent UI will be dismissed.
     *
     */
    fun onCmpUIClosed()
}
