package app.shared.contracts.http

import kotlinx.serialization.Serializable

/** The body of every refused HTTP call: a stable machine [code] and a human [message]. */
@Serializable
data class ErrorResponse(val code: String, val message: String)
