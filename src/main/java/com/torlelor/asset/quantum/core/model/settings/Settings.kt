/*
 * Holds one mutable set of venona and quantum configuration values, with constructor defaults
 * taken from private constants in the companion object. A caller can build an instance from
 * defaults or named arguments, then call merge to overlay another instance's values onto it in
 * place.
 */
package com.torlelor.asset.quantum.core.model.settings

/**
 * As a data class, equals, hashCode and copy use every constructor property, and because all are
 * var, changing a field changes the instance's equality and hash.
 */
data class Settings(
    var venonaRequestTimeout: Int = REQUEST_TIMEOUT,
    var venonaFlushTimeout: Int = FLUSH_TIMEOUT,
    var venonaFlushSize: Int = FLUSH_SIZE,
    var venonaMessageSize: Int = MESSAGE_SIZE,
    var venonaQueueSize: Int = QUEUE_SIZE,
    var venonaRequestConcurrency: Int = REQUEST_CONCURRENCY,
    var venonaStorageSize: Int = STORAGE_SIZE,
    var venonaHeartBeat: Int = HEARTBEAT,
    var venonaEndPoint: String = ENDPOINT,
    var venonaDomain: String? = null,
    var venonaCustomer: String? = null,
    var venonaEnabled: Boolean = ENABLED,
    var venonaLogging: Boolean = LOGGING,
    var venonaDevelopMode: Boolean = DEVELOP,
    var venonaEvents: VenonaEvents? = null,
    var venonaVisitIdOverride: String? = null,
    var venonaIntervalToResetSession: Int = VISIT_EXPIRATION,
    var venonaIntervalToPageRenderTimeout: Int = PAGE_TIMEOUT,
    var dePayload: DePayload? = null,
    var venonaMaxEventsSecond: Int = RATE_LIMIT_SECONDS,
    var quantumConcurrentStates: Boolean = false,
    internal var startSessionEventCaseId: String? = null
) {
    /**
     * Non-nullable fields are overwritten without condition, so merging an instance built only
     * from defaults resets them. For example, a flush size of 50 becomes 10. Nullable fields
     * follow a different rule, shown below.
     */
    fun merge(settings: Settings) {
        venonaRequestTimeout = settings.venonaRequestTimeout
        venonaFlushTimeout = settings.venonaFlushTimeout
        venonaFlushSize = settings.venonaFlushSize
        venonaMessageSize = settings.venonaMessageSize
        venonaQueueSize = settings.venonaQueueSize
        venonaRequestConcurrency = settings.venonaRequestConcurrency
        venonaStorageSize = settings.venonaStorageSize
        venonaHeartBeat = settings.venonaHeartBeat
        venonaEndPoint = settings.venonaEndPoint
        // A null incoming value keeps the current one, so merge never clears these fields. For
        // example, a current domain of "a" merged with null stays "a".
        settings.venonaDomain?.let { venonaDomain = it }
        settings.venonaCustomer?.let { venonaCustomer = it }
        venonaEnabled = settings.venonaEnabled
        venonaLogging = settings.venonaLogging
        venonaDevelopMode = settings.venonaDevelopMode
        settings.venonaEvents?.let { venonaEvents = it }
        settings.venonaVisitIdOverride?.let {
            venonaVisitIdOverride = it
        }
        venonaIntervalToResetSession = settings.venonaIntervalToResetSession
        venonaIntervalToPageRenderTimeout = settings.venonaIntervalToPageRenderTimeout
        settings.dePayload?.let { dePayload = it }
        venonaMaxEventsSecond = settings.venonaMaxEventsSecond
        quantumConcurrentStates = settings.quantumConcurrentStates
        // This internal field can be set only from inside the module, but merge carries it over
        // under the same non-null rule.
        settings.startSessionEventCaseId?.let { startSessionEventCaseId = it }
    }

    /**
     * The constants are private, so callers get these defaults only by leaving the matching
     * constructor arguments out.
     */
    companion object {
        private const val HEARTBEAT = 60000
        private const val ENDPOINT = "https://collector-dev.analytics.example/api/collector"
        private const val DOMAIN = "video"
        private const val CUSTOMER = "Northwind"
        private const val REQUEST_TIMEOUT = 30000
        private const val FLUSH_TIMEOUT = 10000
        private const val FLUSH_SIZE = 10
        private const val MESSAGE_SIZE = 5000
        private const val QUEUE_SIZE = 200
        private const val REQUEST_CONCURRENCY = 2
        private const val STORAGE_SIZE = 1000
        private const val VISIT_EXPIRATION = 600
        private const val PAGE_TIMEOUT = 30
        private const val RATE_LIMIT_SECONDS = 0
        private const val ENABLED = true
        private const val LOGGING = false
        private const val DEVELOP = false
    }
}
