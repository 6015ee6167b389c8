package ai.melrenor.pubconsent

import androidx.annotation.Keep

/**
 * Kept through code shrinking because host apps implement this callback.
 */
@Keep
interface OnOpenUICallback {
    /**
     * Callback will be immediately fired in moment where the CMP WebView UI will appear
     */
    fun onCmpUIOpen()
}
