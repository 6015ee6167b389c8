package ai.melrenor.pubconsent

/**
 * @param id the ID of your CMP profile
 * @param appName friendly name for your app
 * @param callbacks callbacks to use for pub_consent event
 * @param debug boolean flag to turn on logging
 */
data class CmpConfig(
    val id : String,
    val appName : String,
    val callbacks: CmpCallbacks? = null,
    var debug : Boolean = false,
    val retryConfig: RetryConfig = RetryConfig()
)
