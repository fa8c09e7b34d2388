package app.host.web

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.defaultForFilePath
import io.ktor.server.request.path
import io.ktor.server.request.queryString
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.Route
import io.ktor.server.routing.RouteSelector
import io.ktor.server.routing.RouteSelectorEvaluation
import io.ktor.server.routing.RoutingResolveContext
import io.ktor.server.routing.get
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readBytes

/** One file of the web distribution, read once at start. */
class HostedWebAsset(val bytes: ByteArray, val contentType: ContentType)

/**
 * The hosted web app (a single-page app): its files by URL path, indexed once from a folder so a
 * request can only ever reach a file that was there at start. [staticNamespaces] are its top-level
 * folders (`/assets`, `/logos`, ...): a missing file there is a miss, never the app's index.
 */
class HostedWebDistribution(val assets: Map<String, HostedWebAsset>, private val staticNamespaces: Set<String>) {
    /**
     * Fails at construction without "/index.html"; loadHostedWebDistribution returns null before
     * that can happen.
     */
    private val index = assets.getValue("/index.html")

    /**
     * The file for [path], or the app's index for any other page path (the app routes it in the
     * browser); null for the API namespace and for misses in a static folder.
     */
    fun resolve(path: String): HostedWebAsset? {
        // An exact file wins first, so real files inside static folders are still served.
        assets[path]?.let { return it }
        // "/assets/app.js" gives "assets", and "/" gives "", which falls through to the index.
        val first = path.removePrefix("/").substringBefore('/')
        if (first == "api" || first in staticNamespaces) return null
        return index
    }
}

/**
 * Indexes the distribution at [root]; null without a plain `index.html`. Symbolic links are never
 * followed: each one is reported to [onRejected] (relative to [root]) and left out, so nothing
 * outside the folder can be served.
 */
fun loadHostedWebDistribution(root: Path, onRejected: (Path) -> Unit): HostedWebDistribution? {
    val indexFile = root.resolve("index.html")
    // The index must be a plain file, never a link, or there is no distribution.
    if (indexFile.isSymbolicLink() || !indexFile.isRegularFile(LinkOption.NOFOLLOW_LINKS)) return null
    val assets = linkedMapOf<String, HostedWebAsset>()
    val namespaces = mutableSetOf<String>()
    fun walk(dir: Path) {
        // Sorted so that the walk order, and with it the map order, is the same on every start.
        dir.listDirectoryEntries().sorted().forEach { entry ->
            val relative = root.relativize(entry)
            when {
                // Links are checked before the directory and file cases, so a linked folder or
                // file is never walked or read.
                entry.isSymbolicLink() -> onRejected(relative)
                entry.isDirectory(LinkOption.NOFOLLOW_LINKS) -> {
                    // Only folders directly under root become static namespaces.
                    if (dir == root) namespaces += entry.fileName.toString()
                    walk(entry)
                }
                entry.isRegularFile(LinkOption.NOFOLLOW_LINKS) -> {
                    // Joined with "/" whatever the OS separator: "assets/app.js" becomes
                    // "/assets/app.js".
                    val urlPath = "/" + relative.joinToString("/")
                    // Read into memory now, so later changes on disk are not served until restart.
                    assets[urlPath] = HostedWebAsset(entry.readBytes(), ContentType.defaultForFilePath(urlPath))
                }
            }
        }
    }
    walk(root)
    return HostedWebDistribution(assets, namespaces)
}

/**
 * Serves the hosted web app from [webDistDir]: its files, and its index for every other page path,
 * but never for `/api/...` (an unknown API call stays 404 and the API's own boundary keeps
 * guarding it) or unknown registration subpaths. With [servePublicWebUi] (the public portal) the
 * desktop's `/welcome` goes to `/portal`, and `/register` to the portal's registration with its
 * query kept. Routes registered elsewhere always win over the app's fallback.
 */
fun Route.hostedWebRoutes(webDistDir: String, servePublicWebUi: Boolean = false) {
    val root = Paths.get(webDistDir)
    // Indexed once when the routes are built; a missing index stops startup.
    val distribution = loadHostedWebDistribution(root) { rejected ->
        System.err.println("Hosted web distribution: left out symbolic link $rejected")
    } ?: error("The hosted web distribution at $webDistDir has no index.html")
    if (servePublicWebUi) {
        get("/welcome") { call.respondRedirect("/portal") }
        listOf("/register", "/register/").forEach { path ->
            get(path) {
                val query = call.request.queryString()
                // no-store keeps the redirect from being cached, since it depends on the query.
                call.response.header(HttpHeaders.CacheControl, "no-store")
                // The query is carried over: "/register?code=x" goes to "/portal/register?code=x".
                call.respondRedirect(if (query.isEmpty()) "/portal/register" else "/portal/register?$query")
            }
        }
    }
    createChild(WebShellSelector).get("{path...}") {
        val asset = distribution.resolve(call.request.path())
            ?: return@get call.respond(HttpStatusCode.NotFound)
        call.respondBytes(asset.bytes, asset.contentType)
    }
}

/**
 * Matches page paths only: not the API namespace and not the registration subpaths, which must
 * stay unmatched (404) rather than fall back to the app.
 */
private object WebShellSelector : RouteSelector() {
    override suspend fun evaluate(context: RoutingResolveContext, segmentIndex: Int): RouteSelectorEvaluation {
        val segments = context.segments
        val first = segments.getOrNull(0)
        // "/register/x" and "/portal/register/x" are excluded; "/register" and "/portal/register"
        // themselves still reach the app.
        val registrationSubpath = (first == "register" && segments.size > 1) ||
            (first == "portal" && segments.getOrNull(1) == "register" && segments.size > 2)
        // Transparent adds no quality of its own, so routes registered elsewhere outrank the
        // catch-all.
        return if (first == "api" || registrationSubpath) RouteSelectorEvaluation.Failed else RouteSelectorEvaluation.Transparent
    }

    override fun toString() = "(hosted web shell)"
}
