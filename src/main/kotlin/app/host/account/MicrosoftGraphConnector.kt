package app.host.account

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** GET calls to Microsoft Graph with a bearer token; answers the status and the body. */
interface MicrosoftGraphHttpTransport {
    /** True for a transport that answers without reaching Microsoft Graph. */
    val isCustomTestTransport: Boolean get() = false

    fun executeGet(url: String, bearerToken: String, timeoutMs: Int): Pair<Int, String>
}

/** Reaches Microsoft Graph over HTTPS. */
class RealMicrosoftGraphHttpTransport : MicrosoftGraphHttpTransport {
    /**
     * Redirects are never followed, so a 3xx comes back as a status and the bearer token is never
     * sent to another location.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build()

    override fun executeGet(url: String, bearerToken: String, timeoutMs: Int): Pair<Int, String> {
        val request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeoutMs.toLong()))
            .header("Authorization", "Bearer $bearerToken").header("Accept", "application/json").GET().build()
        val response = try {
            http.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: java.io.IOException) {
            throw EnterpriseRuntimeExecutionException(503, "GRAPH_UNAVAILABLE", "Microsoft Graph cannot be reached")
        }
        return response.statusCode() to response.body()
    }
}

/** Whether a knowledge source's drive could be opened with the caller's Microsoft 365 token. */
data class EnterpriseConnectorVerification(
    val verified: Boolean,
    val status: String,
    val httpStatus: Int? = null,
    val graphDriveId: String? = null,
)

/** One drive item the sync may use, with who may read it and how answers cite it. */
@kotlinx.serialization.Serializable
data class EnterpriseSyncedKnowledgeItem(
    val itemId: String,
    val title: String,
    val webUrl: String?,
    val excerpt: String,
    val allowedGroupIds: List<String>,
    val allowedAccountIds: List<String>,
    val citationTag: String,
    val contentDigestSha256: String,
)

/** What a sync found: the items with readable permissions; the others are left out (quarantined). */
data class EnterpriseConnectorSyncResult(
    val verified: Boolean,
    val status: String,
    val graphDriveId: String?,
    val syncedItems: List<EnterpriseSyncedKnowledgeItem>,
    val quarantinedItemIds: List<String>,
)

/**
 * Opens an organisation's SharePoint site library or OneDrive drive through Microsoft Graph with
 * the caller's own token, and lists the drive's items with their permissions. Only SharePoint site
 * URLs (`https://<tenant>.sharepoint.com/sites/...`) and drive references (`onedrive://drives/<id>`
 * or a Graph `/drives/<id>` URL) are accepted; anything else (other hosts, loopback or metadata
 * addresses, other Graph resources) is refused before any call, so a source can't point the host
 * at another server.
 */
class EnterpriseMicrosoftGraphConnector(
    private val transport: MicrosoftGraphHttpTransport = RealMicrosoftGraphHttpTransport(),
    private val graphBaseUrl: String = "https://graph.microsoft.com/v1.0",
    private val timeoutMs: Int = 15_000,
) {
    fun verifyConnectorPermissions(connectorType: String, externalUri: String, accessToken: String?): EnterpriseConnectorVerification {
        // Runs before the token check, so an unsafe URI is refused with 403 even when no token is
        // given.
        val driveUrl = driveUrl(connectorType, externalUri)
        if (accessToken.isNullOrBlank()) return EnterpriseConnectorVerification(false, "UNVERIFIED_LIVE_M365_CREDENTIALS_MISSING")
        val (status, body) = transport.executeGet(driveUrl, accessToken, timeoutMs)
        return when {
            status == 200 -> {
                // Any JSON primitive counts as an id here. The sync checks it against SAFE_ID
                // before putting it into a URL.
                val id = (parse(body)?.get("id") as? JsonPrimitive)?.content
                if (id == null) EnterpriseConnectorVerification(false, "GRAPH_RESPONSE_INVALID", status)
                else EnterpriseConnectorVerification(true, "VERIFIED_GRAPH_PERMISSIONS", status, id)
            }
            status == 401 || status == 403 -> EnterpriseConnectorVerification(false, "GRAPH_PERMISSION_DENIED", status)
            status == 404 -> EnterpriseConnectorVerification(false, "GRAPH_RESOURCE_NOT_FOUND", status)
            else -> EnterpriseConnectorVerification(false, "GRAPH_UNAVAILABLE", status)
        }
    }

    /**
     * The items at the root of the source's drive that carry readable permissions, each with the
     * groups and accounts granted on it; an item whose permissions can't be read is left out.
     */
    fun syncAuthorizedDriveItems(connectorType: String, externalUri: String, accessToken: String?): EnterpriseConnectorSyncResult {
        val verification = verifyConnectorPermissions(connectorType, externalUri, accessToken)
        val driveId = verification.graphDriveId
        // The drive id comes from the Graph response, so it is checked again before it becomes a
        // path segment.
        if (!verification.verified || driveId == null || accessToken == null || !SAFE_ID.matches(driveId)) {
            return EnterpriseConnectorSyncResult(false, verification.status, driveId, emptyList(), emptyList())
        }
        val (status, body) = transport.executeGet("$graphBaseUrl/drives/$driveId/root/children", accessToken, timeoutMs)
        // Any non-200 other than 401/403, including 404, is reported as unavailable with no items.
        if (status != 200) return EnterpriseConnectorSyncResult(false, if (status == 401 || status == 403) "GRAPH_PERMISSION_DENIED" else "GRAPH_UNAVAILABLE", driveId, emptyList(), emptyList())
        val synced = mutableListOf<EnterpriseSyncedKnowledgeItem>()
        val quarantined = mutableListOf<String>()
        // A missing or unparsable body yields no items yet still ends as SYNCED. Entries that are
        // not objects are skipped.
        for (item in (parse(body)?.get("value") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()) {
            // Items without a string id are dropped, not quarantined.
            val itemId = item.text("id") ?: continue
            // An id that could alter the path is quarantined without calling Graph.
            if (!SAFE_ID.matches(itemId)) { quarantined += itemId; continue }
            val (permStatus, permBody) = transport.executeGet("$graphBaseUrl/drives/$driveId/items/$itemId/permissions", accessToken, timeoutMs)
            val grants = (parse(permBody)?.get("value") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
                .mapNotNull { (it["grantedToV2"] ?: it["grantedTo"]) as? JsonObject }
            // An unreadable permission list quarantines the item. A readable but empty one still
            // syncs it, with empty allow lists.
            if (permStatus != 200) { quarantined += itemId; continue }
            val title = item.text("name") ?: itemId
            val excerpt = item.text("excerpt").orEmpty()
            // The digest covers id, name and excerpt only, so a change of webUrl or permissions
            // keeps the same digest and tag. For example, a digest starting 0a1b2c3d4e5f gives the
            // tag [CIT-M365-0A1B2C3D4E5F].
            val digest = MessageDigest.getInstance("SHA-256").digest("$itemId\n$title\n$excerpt".toByteArray())
                .joinToString("") { "%02x".format(it) }
            synced += EnterpriseSyncedKnowledgeItem(
                itemId = itemId,
                title = title,
                webUrl = item.text("webUrl"),
                excerpt = excerpt,
                allowedGroupIds = grants.mapNotNull { (it["group"] as? JsonObject)?.text("id") }.distinct(),
                allowedAccountIds = grants.mapNotNull { (it["user"] as? JsonObject)?.text("id") }.distinct(),
                citationTag = "[CIT-M365-${digest.take(12).uppercase()}]",
                contentDigestSha256 = digest,
            )
        }
        return EnterpriseConnectorSyncResult(true, "SYNCED", driveId, synced, quarantined)
    }

    /** The Graph URL of the drive [externalUri] names, or a 403 refusal for anything else. */
    private fun driveUrl(connectorType: String, externalUri: String): String {
        val uri = runCatching { URI(externalUri) }.getOrNull() ?: throw unsafe()
        val host = uri.host?.lowercase()
        // rawPath keeps percent-escapes, so SITE_PATH and SAFE_ID reject encoded slashes or dots
        // instead of letting them reshape the Graph path.
        val path = uri.rawPath.orEmpty()
        // The connector type is matched case-insensitively.
        return when (connectorType.uppercase()) {
            "SHAREPOINT" -> {
                // The scheme must be exactly lowercase https. A bare "sharepoint.com", an explicit
                // port or any query is refused.
                if (uri.scheme != "https" || host == null || !host.endsWith(".sharepoint.com") || uri.port != -1 || uri.rawQuery != null) throw unsafe()
                if (!SITE_PATH.matches(path)) throw unsafe()
                "$graphBaseUrl/sites/$host:$path:/drive"
            }
            "ONEDRIVE" -> {
                val driveId = when {
                    uri.scheme == "onedrive" && host == "drives" -> path.removePrefix("/")
                    // Only v1.0 drive URLs qualify. Anything after the id, such as "/items", fails
                    // SAFE_ID because it adds a slash.
                    uri.scheme == "https" && host == "graph.microsoft.com" && uri.port == -1 && path.startsWith("/v1.0/drives/") -> path.removePrefix("/v1.0/drives/")
                    else -> throw unsafe()
                }
                if (!SAFE_ID.matches(driveId)) throw unsafe()
                "$graphBaseUrl/drives/$driveId"
            }
            else -> throw unsafe()
        }
    }

    private fun unsafe() = EnterpriseRuntimeExecutionException(403, "UNSAFE_GRAPH_ENDPOINT_REJECTED", "Knowledge sources must be SharePoint sites or OneDrive drives")

    private fun parse(body: String): JsonObject? = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull()

    /**
     * Only JSON strings count; numbers, booleans and null give null.
     */
    private fun JsonObject.text(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonArray?.orEmpty(): List<kotlinx.serialization.json.JsonElement> = this ?: emptyList()

    companion object {
        // No slash, percent, colon or question mark is allowed, so an id cannot add path segments
        // or a query.
        private val SAFE_ID = Regex("[A-Za-z0-9!._-]{1,200}")
        private val SITE_PATH = Regex("/(sites|teams)/[A-Za-z0-9._-]{1,128}")
    }
}
