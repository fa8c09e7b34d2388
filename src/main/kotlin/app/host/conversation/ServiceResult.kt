package app.host.conversation

/**
 * The outcome of a service call that a client may cause to fail: [Failure.code] is a stable code
 * (VALIDATION, CONFLICT, NOT_FOUND, STATE_CONFLICT, UNAVAILABLE) that routes map to HTTP statuses.
 */
sealed interface ServiceResult<out T> {
    data class Ok<T>(val value: T) : ServiceResult<T>
    /**
     * Typed as ServiceResult<Nothing>, so one Failure fits any ServiceResult<T> through the
     * covariant T.
     */
    data class Failure(val code: String, val message: String) : ServiceResult<Nothing>
}
