/*
 * Serves each capability name that invoke receives with one or two REST calls on the configured
 * repository and flattens the JSON answer into string rows. Every call goes through get or send,
 * which add the token and headers and turn each failure into a DeliveryGate: a lost read is a
 * retryable outside fault, and a lost write is a conflict. Path segments and query values are
 * URL-encoded by uri and segment. JSON fields are read through text, so a missing or null field
 * becomes an empty string rather than an error.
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
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The code host capabilities [GovernedDeliveryGitHub] asks for, over GitHub's REST API at
 * [baseUrl] with the operator's token, for one repository. Rows come back in the flat form it
 * reads (`defaultBranch`, `headBranch`, `headSha`, `workflowBlobs`, ...). The CI configuration at
 * a commit is its `.github/workflows` folder as the provider reads it there. As for the board,
 * outages are outside faults and a write whose answer is lost is a conflict.
 */
class GitHubHttpGateway(
    private val baseUrl: String,
    private val token: String,
    private val repositoryName: String,
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build(),
) : DeliveryCapabilityGateway {
    /**
     * All rows of a capability are returned in one page, however many the host listed.
     */
    override suspend fun invoke(capability: String, input: Map<String, String>, idempotencyKey: String?): DeliveryProviderPage {
        val repo = "/repos/$repositoryName"
        val rows: List<Map<String, String>> = when (capability) {
            "github.repository.read" -> get(repo).jsonObject.let {
                // A JSON boolean is read as its text, so "private" is "true" or "false";
                // GovernedDeliveryGitHub treats anything but "false" as private.
                listOf(mapOf("fullName" to it.text("full_name"), "private" to it.text("private"), "defaultBranch" to it.text("default_branch")))
            }
            "github.commits.read" -> listOf(mapOf("sha" to get("$repo/commits/${segment(input.getValue("ref"))}").jsonObject.text("sha")))
            "github.ci_configuration.read" -> {
                val sha = input.getValue("sourceSha")
                // A missing workflows folder answers 404, which a read turns into an empty array,
                // so the blob map comes out empty rather than failing here.
                val entries = get("$repo/contents/.github/workflows", "ref" to sha).jsonArray.map { it.jsonObject }
                // Only plain files whose whole name matches WORKFLOW are kept, keyed by path with
                // the blob sha as value: "ci.yml" is kept, while ".yml" and subfolders are not.
                val blobs = entries.filter { it.text("type") == "file" && WORKFLOW.matches(it.text("name")) }.associate { it.text("path") to it.text("sha") }
                // Rows hold only strings, so the map travels as JSON text and
                // GovernedDeliveryGitHub decodes it again.
                listOf(mapOf("workflowSourceSha" to sha, "workflowBlobs" to deliveryJson.encodeToString(blobs)))
            }
            "github.pull_requests.read" -> get("$repo/pulls", "state" to "open", "head" to repositoryName.substringBefore('/') + ":" + input.getValue("head"))
                .jsonArray.map { pull(it.jsonObject) }
            "github.pull_requests.create" -> {
                // The base of a new pull request is the default branch as the host reports it at
                // this moment.
                val base = get(repo).jsonObject.text("default_branch")
                val body = buildJsonObject {
                    put("title", input.getValue("title")); put("head", input.getValue("head")); put("base", base); put("body", input.getValue("body"))
                }
                // write = true, so a lost answer or a 404 is not retried as a plain outage.
                listOf(pull(send(HttpRequest.newBuilder(uri("$repo/pulls", emptyList())).POST(HttpRequest.BodyPublishers.ofString(body.toString())), write = true).jsonObject))
            }
            "github.actions.read" -> get("$repo/actions/runs", "branch" to input.getValue("branch"), "head_sha" to input.getValue("headSha"))
                .jsonObject["workflow_runs"]?.jsonArray.orEmpty().map { run ->
                    val json = run.jsonObject
                    mapOf("id" to json.text("id"), "name" to json.text("name"), "status" to json.text("status"), "conclusion" to json.text("conclusion"),
                        "headSha" to json.text("head_sha"), "headBranch" to json.text("head_branch"))
                }
            else -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "The code host has no capability $capability")
        }
        // The second and third arguments are the same for every capability.
        return DeliveryProviderPage(rows, null, false)
    }

    private fun get(path: String, vararg query: Pair<String, String>): JsonElement =
        send(HttpRequest.newBuilder(uri(path, query.toList())).GET(), write = false)

    private fun send(builder: HttpRequest.Builder, write: Boolean): JsonElement {
        val request = builder.timeout(Duration.ofSeconds(30)).header("Accept", "application/vnd.github+json")
            .header("Authorization", "Bearer $token").header("Content-Type", "application/json").build()
        val response = try {
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (failure: java.io.IOException) {
            // The POST may have been applied, so retrying blindly could open a second pull
            // request.
            if (write) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Code host write outcome unknown: ${failure.message}")
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "The code host is unreachable: ${failure.message}", retryable = true)
        }
        return when (response.statusCode()) {
            in 200..299 -> deliveryJson.parseToJsonElement(response.body())
            401, 403 -> throw DeliveryGate(DeliveryState.BLOCKED_HUMAN, "The code host refused the configured token (${response.statusCode()})")
            // On a read a 404 means there is nothing to list, so it yields an empty array.
            404 -> if (write) throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "The code host has no such repository or branch")
                else JsonArray(emptyList())
            // Rate limits and server errors are retryable outside faults.
            429, in 500..599 -> throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "The code host answered ${response.statusCode()}", retryable = true)
            else -> throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "The code host refused the request (${response.statusCode()}): ${response.body().take(300)}")
        }
    }

    /**
     * Only values are encoded, and "?" is added only when there is a query; with state=open and
     * head=o:b the URL ends "/pulls?state=open&head=o%3Ab".
     */
    private fun uri(path: String, query: List<Pair<String, String>>): URI =
        URI.create(baseUrl.trimEnd('/') + path + query.joinToString("&", prefix = if (query.isEmpty()) "" else "?") { (name, value) ->
            name + "=" + URLEncoder.encode(value, Charsets.UTF_8)
        })

    /**
     * Encodes a ref for use as one path segment: "feature/x" becomes "feature%2Fx".
     */
    private fun segment(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

    /**
     * A missing key, a nested object or array, or JSON null all give "".
     */
    private fun JsonObject.text(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun pull(json: JsonObject): Map<String, String> {
        // A missing head or base object leaves its fields empty instead of throwing.
        val head = json["head"] as? JsonObject ?: JsonObject(emptyMap())
        val base = json["base"] as? JsonObject ?: JsonObject(emptyMap())
        return mapOf("number" to json.text("number"), "url" to json.text("html_url"), "headBranch" to head.text("ref"),
            "headSha" to head.text("sha"), "baseBranch" to base.text("ref"))
    }

    private companion object {
        val WORKFLOW = Regex(".+\\.ya?ml")
    }
}
