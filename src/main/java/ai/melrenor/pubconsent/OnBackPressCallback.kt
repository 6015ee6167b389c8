package ai.melrenor.pubconsent

import androidx.annotation.Keep

@Keep
interface OnBackPressCallback {
    /**
     * Called when the back button is hit by the user.
     *
     * @return boolean True if the CallBack check for closing the UI
     */
    fun onBackPressed(): Boolean
}
