package ai.melrenor.pubconsent

/**
 * Configuration for retry mechanisms.
 *
 * @property maxRetries Maximum number of retry attempts.
 * @property retryDelay Delay between retry attempts.
 * @property retriesBackOffFactor Backoff factor for retry delays.
 * @property timeout Timeout for a request attempt.
 */
data class RetryConfig(
    val maxRetries: Int = 3,
    val retryDelay: Int = 200,
    val retriesBackOffFactor: Double = 1.3,
    val timeout: Long = 7500
)
