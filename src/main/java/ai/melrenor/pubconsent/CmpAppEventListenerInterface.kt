package ai.melrenor.pubconsent

import ai.melrenor.pubconsent.utility.CmpLogger

import androidx.annotation.Keep

/**
 * Interface for handling notifications from the application about UI display 
 * and WebView execution events, as well as reporting errors.
 * 
 * All methods have default implementations that log messages,
 * so implementations can override only the methods they need.
 */
@Keep
interface CmpAppEventListenerInterface {
    /**
     * Called when a request to show the CMP UI has been made.
     * 
     * This method can be used to notify the application that the CMP has requested
     * that its UI be displayed, allowing the application to react accordingly.
     */
    fun onShowUI() {
        // The default only logs; override to react when the CMP asks to show its UI.
        CmpLogger.d("Show CMP Request")
    }
    
    /**
     * Called when the WebView execution has finished.
     * 
     * This method can be used to notify the application that the CMP WebView
     * is closing, allowing the application to react accordingly.
     */
    fun onWebViewExecutionFinished() {
        // Override to react when the WebView closes; the default just logs.
        CmpLogger.d("Close CMP Request")
    }
    
    /**
     * Called when an error occurs during CMP operation.
     * 
     * @param error The error message describing what went wrong
     */
    fun onError(error: String) {
        // The default only logs the message and takes no recovery action.
        CmpLogger.e("Error CMP: $error")
    }
}
