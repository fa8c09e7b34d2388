/*
 * Maps each capability name to one Trello REST call and flattens the JSON answer into string maps.
 * `invoke` picks the endpoint, and the helpers build the request through `uri`, which appends the
 * key and token to the query. `send` then runs it and turns the status code, or an I/O failure,
 * into a `DeliveryGate`. The per-entity mappers copy chosen fields by name, so fields Trello omits
 * read as empty strings. Reads and writes share one request path, differing only in method and in
 * how a lost answer is classified.
 */
package app.host.delivery

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * The board capabilities over Trello's REST API (`/1/boards/...`, `/1/cards/...`) at [baseUrl],
 * signed with the API key and token the operator configured, for one board. Rows come back in
 * the flat form [GovernedDeliveryTrello] reads (`boardId`, `listId`, `description`, `labels`).
 * Transport failures and 5xx answers are outside outages; a write whose answer is lost may
 * already have applied, so it is a conflict to resolve by observing the board again.
 */
class TrelloHttpGateway(
    private val baseUrl: String,
    private val apiKey: String,
    private val token: String,
    private val boardId: String,
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) : DeliveryCapabilityGateway {
    override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
        // A single card is read by the `cardId` input. Without it, every card of the board is
        // listed with `filter=all`, including closed ones. Writes pass their new value as a query
        // parameter, not a body. A missing `cardId`, `description` or `listId` makes `getValue`
        // throw `NoSuchElementException` rather than a `DeliveryGate`.
        val rows: List<Map<String, String>> = when (capability) {
            "trello.boards.read" -> listOf(board(get("/1/boards/$boardId", "fields" to "id,shortLink,closed").jsonObject))
            "trello.lists.read" -> get("/1/boards/$boardId/lists", "filter" to "all", "fields" to "id,name,idBoard").jsonArray.map { list(it.jsonObject) }
            "trello.labels.read" -> get("/1/boards/$boardId/labels", "limit" to "100", "fields" to "id,name").jsonArray.map { label(it.jsonObject) }
            "trello.cards.read" -> input["cardId"]?.let { listOf(card(get("/1/cards/${segment(it)}").jsonObject)) }
                ?: get("/1/boards/$boardId/cards", "filter" to "all").jsonArray.map { card(it.jsonObject) }
            "trello.cards.update" -> listOf(card(put("/1/cards/${segment(input.getValue("cardId"))}", "desc" to input.getValue("description"))))
            "trello.cards.move" -> listOf(card(put("/1/cards/${segment(input.getValue("cardId"))}", "idList" to input.getValue("listId"))))
            else -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Trello has no capability $capability")
        }
        return DeliveryProviderPage(rows, null, false)
    }

    private fun get(path: String, vararg query: Pair<String, String>): JsonElement =
        send(HttpRequest.newBuilder(uri(path, query.toList())).GET(), write = false)

    /**
     * A successful write answer that is not a JSON object makes `jsonObject` throw instead of
     * returning rows.
     */
    private fun put(path: String, vararg query: Pair<String, String>): JsonObject =
        send(HttpRequest.newBuilder(uri(path, query.toList())).PUT(HttpRequest.BodyPublishers.noBody()), write = true).jsonObject

    private fun send(builder: HttpRequest.Builder, write: Boolean): JsonElement {
        val response = try {
            // Each request gets a 30-second timeout on top of the client's connect timeout.
            // `HttpTimeoutException` is an `IOException`, so a timed-out write also lands in the
            // conflict branch below.
            client.send(builder.timeout(Duration.ofSeconds(30)).header("Accept", "application/json").build(), HttpResponse.BodyHandlers.ofString())
        } catch (failure: java.io.IOException) {
            // Unlike the read branch below, this failure carries no retryable flag.
            if (write) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Trello write outcome unknown: ${failure.message}")
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Trello is unreachable: ${failure.message}", retryable = true)
        }
        // For example, 429 and 503 are retryable outages, 404 is an outage that is not retried,
        // and an unlisted code such as 400 is treated as an internal fault.
        return when (response.statusCode()) {
            in 200..299 -> deliveryJson.parseToJsonElement(response.body())
            // A refused key or token cannot clear by retrying, so it waits for a person.
            401, 403 -> throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "Trello refused the configured credentials (${response.statusCode()})")
            404 -> throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Trello has no such board, list or card")
            429, in 500..599 -> throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "Trello answered ${response.statusCode()}", retryable = true)
            else -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Trello refused the request (${response.statusCode()})")
        }
    }

    private fun uri(path: String, query: List<Pair<String, String>>): URI {
        // Key and token always come last, and only values are encoded. For example, `fields` to
        // `id,name` becomes `fields=id%2Cname&key=…&token=…`.
        val parameters = (query + ("key" to apiKey) + ("token" to token))
            .joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }
        // Trailing slashes are trimmed so that a base ending in `/` does not double the slash
        // before `/1/...`.
        return URI.create(baseUrl.trimEnd('/') + path + "?" + parameters)
    }

    /**
     * `URLEncoder` form-encodes the value, so a `/` becomes `%2F` and stays inside one path
     * segment, while a space becomes `+`.
     */
    private fun segment(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

    /**
     * A missing key, JSON null, or an object or array all read as the empty string. Booleans such
     * as `closed` become "true" or "false".
     */
    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun board(json: JsonObject) = mapOf("id" to json.text("id"), "shortLink" to json.text("shortLink"), "closed" to json.text("closed"))

    private fun list(json: JsonObject) = mapOf("id" to json.text("id"), "name" to json.text("name"), "boardId" to json.text("idBoard"))

    private fun label(json: JsonObject) = mapOf("id" to json.text("id"), "name" to json.text("name"))

    private fun card(json: JsonObject) = mapOf(
        "id" to json.text("id"), "boardId" to json.text("idBoard"), "listId" to json.text("idList"),
        "name" to json.text("name"), "description" to json.text("desc"), "closed" to json.text("closed"),
        "labels" to ((json["idLabels"] as? JsonArray)?.joinToString(",") { (it as JsonPrimitive).content } ?: ""),
    )
}
