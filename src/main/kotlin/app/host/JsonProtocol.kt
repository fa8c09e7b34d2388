package app.host

import kotlinx.serialization.json.Json

/** The JSON every route and HTTP client of the host speaks. */
object JsonProtocol {
    /**
     * A getter over HostJson, so clients and routes share one configuration.
     */
    val json: Json get() = HostJson
}
