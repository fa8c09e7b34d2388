/*
 * These tests check how a built single-page web app directory is indexed and served.
 * loadHostedWebDistribution reads a directory into a distribution whose resolve maps request paths
 * to file bytes. Paths with no file fall back to index.html, while the /api namespace and bare
 * asset directories give null. hostedWebRoutes mounts the same directory in a Ktor test
 * application, and two tests install protectRoutes alongside it to check that API paths stay
 * guarded or unmatched. Each test writes its files into its own temp directory and deletes it in
 * finally, so tests share no state.
 */
package app.host.web

import app.host.protectRoutes
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.encodedPath
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.writeText
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

class HostedWebRoutesTest {
    @Test
    fun distribution_indexes_static_files_and_guards_API_and_static_namespaces() {
        // A fresh temp directory per test keeps the written index.html and assets from leaking
        // into other tests; the finally block always removes it.
        val root = Files.createTempDirectory("hosted-web-static")
        try {
            val index = "<html><body>COLTER_HOSTED_SPA</body></html>"
            root.resolve("index.html").writeText(index)
            root.resolve("robots.txt").writeText("User-agent: *")
            root.resolve("assets").createDirectories()
            root.resolve("assets/app.js").writeText("console.log('hosted');")
            root.resolve("logos").createDirectories()
            root.resolve("logos/slack.svg").writeText("<svg>slack</svg>")

            // assertNotNull returns the non-null distribution for the checks below, and the empty
            // lambda ignores any rejected paths reported during loading.
            val distribution = assertNotNull(loadHostedWebDistribution(root) {})

            // Request paths carry a leading slash and map to the file at the same relative path
            // under root.
            assertContentEquals("User-agent: *".encodeToByteArray(), distribution.resolve("/robots.txt")?.bytes)
            assertContentEquals(
                "console.log('hosted');".encodeToByteArray(),
                distribution.resolve("/assets/app.js")?.bytes,
            )
            assertContentEquals(
                "<svg>slack</svg>".encodeToByteArray(),
                distribution.resolve("/logos/slack.svg")?.bytes,
            )
            assertContentEquals(
                index.encodeToByteArray(),
                distribution.resolve("/hq/executives/axiom")?.bytes,
            )
            // The API namespace never gets the index fallback, whether it is the bare /api or an
            // unknown path beneath it.
            assertNull(distribution.resolve("/api"))
            assertNull(distribution.resolve("/api/unknown"))
            // assets and logos exist on disk as directories, yet resolving them gives null rather
            // than the index page.
            assertNull(distribution.resolve("/assets"))
            assertNull(distribution.resolve("/logos"))
        } finally {
            root.toFile().deleteRecursively()
        }
    }

    @Test
    fun hosted_route_serves_nested_SPA_paths_without_masking_a_specific_API_route() {
        val root = Files.createTempDirectory("hosted-web-routes")
        try {
            root.resolve("index.html").writeText("<html><body>COLTER_HOSTED_SPA</body></html>")
            testApplication {
                application {
                    install(ContentNegotiation) { json(Json { encodeDefaults = true }) }
                    routing {
                        get("/api/known") { call.respondText("known-api") }
                        // The SPA routes are registered after the specific API route, and the
                        // assertions below check that the catch-all does not take /api/known from
                        // its own handler.
                        hostedWebRoutes(webDistDir = root.toString())
                    }
                }

                val nestedRoute = client.get("/hq/observe")
                assertEquals(HttpStatusCode.OK, nestedRoute.status)
                assertTrue(nestedRoute.bodyAsText().contains("COLTER_HOSTED_SPA"))

                // A path that nothing registers still gets the SPA page with status 200, not a
                // 404.
                val unknownNestedRoute = client.get("/unregistered/deep-link")
                assertEquals(HttpStatusCode.OK, unknownNestedRoute.status)
                assertTrue(unknownNestedRoute.bodyAsText().contains("COLTER_HOSTED_SPA"))

                val knownApi = client.get("/api/known")
                assertEquals(HttpStatusCode.OK, knownApi.status)
                assertEquals("known-api", knownApi.bodyAsText())
            }
        } finally {
            root.toFile().deleteRecursively()
        }
    }

    @Test
    fun unknown_API_paths_remain_unmatched_when_hosted_authentication_fails_closed() {
        val root = Files.createTempDirectory("hosted-web-api-boundary")
        try {
            root.resolve("index.html").writeText("<html><body>COLTER_HOSTED_SPA</body></html>")
            testApplication {
                application {
                    install(ContentNegotiation) { json(Json { encodeDefaults = true }) }
                    routing {
                        // protectRoutes runs with a null env and the local dashboard bypass on.
                        // Unknown API paths must still come back as 404 rather than being served
                        // by the hosted fallback.
                        protectRoutes(
                            env = null,
                            dashboardLocalBypass = true,
                        )
                        hostedWebRoutes(webDistDir = root.toString())
                    }
                }

                assertEquals(HttpStatusCode.OK, client.get("/hq/observe").status)
                // If the SPA fallback matched /api, this would be 200 with the index page instead
                // of NotFound.
                assertEquals(HttpStatusCode.NotFound, client.get("/api").status)
                assertEquals(HttpStatusCode.NotFound, client.get("/api/unknown").status)
            }
        } finally {
            root.toFile().deleteRecursively()
        }
    }

    @Test
    fun an_API_route_reached_with_a_doubled_leading_slash_still_needs_a_caller() = testApplication {
        application {
            install(ContentNegotiation) { json() }
            routing {
                // The guard sits in the same routing block as the route it protects. The assertion
                // expects 401, so the guard has to apply to the path after routing normalizes it,
                // not only to the literal /api prefix.
                protectRoutes(env = null, dashboardLocalBypass = true)
                get("/api/known") { call.respondText("known-api") }
            }
        }
        // Routing drops the empty segment, so this path reaches /api/known.
        assertEquals(HttpStatusCode.Unauthorized, client.get { url { encodedPath = "//api/known" } }.status)
    }

    @Test
    fun hosted_welcome_redirects_to_portal_while_desktop_welcome_remains_available() {
        val root = Files.createTempDirectory("hosted-web-welcome")
        try {
            root.resolve("index.html").writeText("<html><body>COLTER_HOSTED_SPA</body></html>")
            testApplication {
                application {
                    // With servePublicWebUi set to true, /welcome becomes a 302 to /portal, while
                    // /portal itself still answers 200.
                    routing { hostedWebRoutes(webDistDir = root.toString(), servePublicWebUi = true) }
                }
                // Redirects are not followed, so the test can read the 302 status and its Location
                // header instead of the page it points to.
                val browser = createClient {
                    followRedirects = false
                }

                val redirect = browser.get("/welcome")

                assertEquals(HttpStatusCode.Found, redirect.status)
                assertEquals("/portal", redirect.headers[HttpHeaders.Location])
                assertEquals(HttpStatusCode.OK, client.get("/portal").status)
            }

            testApplication {
                application {
                    // servePublicWebUi is left at its default here, and /welcome is served as the
                    // SPA page instead of redirecting.
                    routing { hostedWebRoutes(webDistDir = root.toString()) }
                }

                val welcome = client.get("/welcome")
                assertEquals(HttpStatusCode.OK, welcome.status)
                assertTrue(welcome.bodyAsText().contains("COLTER_HOSTED_SPA"))
            }
        } finally {
            root.toFile().deleteRecursively()
        }
    }

    @Test
    fun registration_has_an_explicit_portal_redirect_and_unknown_registration_routes_are_not_swallowed() {
        val root = Files.createTempDirectory("hosted-web-registration")
        try {
            root.resolve("index.html")
                .writeText("<html><body>COLTER_HOSTED_SPA</body></html>")
            testApplication {
                application {
                    install(ContentNegotiation) { json() }
                    routing { hostedWebRoutes(webDistDir = root.toString(), servePublicWebUi = true) }
                }
                val browser = createClient {
                    followRedirects = false
                }

                // Both the bare and the trailing-slash form must redirect in the same way.
                listOf("/register", "/register/").forEach {
                    // The query string passes through to /portal/register unchanged and still
                    // percent-encoded, for example returnTo=%2Fportal%2Fbilling stays encoded in
                    // the Location header.
                    val redirect = browser.get("$it?type=company&returnTo=%2Fportal%2Fbilling")
                    assertEquals(HttpStatusCode.Found, redirect.status)
                    assertEquals(
                        "/portal/register?type=company&returnTo=%2Fportal%2Fbilling",
                        redirect.headers[HttpHeaders.Location],
                    )
                    // The redirect response must not be cached, which the test checks through the
                    // Cache-Control header.
                    assertEquals("no-store", redirect.headers[HttpHeaders.CacheControl])
                }

                browser.get("/portal/register").also { assertEquals(HttpStatusCode.OK, it.status) }
                // Unknown registration subpaths give 404, unlike the index fallback that
                // /unregistered/deep-link received in the earlier test.
                browser.get("/register/unknown").also { assertEquals(HttpStatusCode.NotFound, it.status) }
                browser.get("/portal/register/unknown").also { assertEquals(HttpStatusCode.NotFound, it.status) }
                browser.get("/api/account/registration/unknown").also {
                    assertEquals(HttpStatusCode.NotFound, it.status)
                }
            }
        } finally {
            root.toFile().deleteRecursively()
        }
    }

    @Test
    fun symbolic_links_cannot_enter_the_indexed_distribution() {
        val root = Files.createTempDirectory("hosted-web-symlink")
        val external = Files.createTempDirectory("hosted-web-symlink-external")
        try {
            root.resolve("index.html").writeText("<html><body>COLTER_HOSTED_SPA</body></html>")
            root.resolve("logos").createDirectories()
            external.resolve("secret.txt").writeText("OUTSIDE_WEB_DIST")
            // The link sits inside the distribution but points at a directory outside it that
            // holds secret.txt.
            Files.createSymbolicLink(root.resolve("logos/private"), external)
            val rejected = mutableListOf<String>()

            // The callback receives each rejected path, and this test collects them as strings.
            val distribution = loadHostedWebDistribution(root) { rejected += it.toString() }

            assertNotNull(distribution)
            // Exactly one rejection is reported, given relative to root, and loading still
            // succeeds because a valid index.html exists.
            assertEquals(listOf("logos/private"), rejected)
            // The keys of assets are request paths, so none may begin with the link's path.
            assertTrue(distribution.assets.keys.none { it.startsWith("/logos/private") })
            assertNull(distribution.resolve("/logos/private/secret.txt"))
        } finally {
            // Files.deleteIfExists removes the link itself rather than its target, and it runs
            // before the two directory trees are deleted.
            root.resolve("logos/private").deleteIfExists()
            root.toFile().deleteRecursively()
            external.toFile().deleteRecursively()
        }
    }

    @Test
    fun symlinked_SPA_index_is_rejected() {
        val root = Files.createTempDirectory("hosted-web-index")
        val external = Files.createTempFile("hosted-web-index-external", ".html")
        try {
            external.writeText("OUTSIDE_WEB_DIST")
            // Here index.html itself is a link to a file outside root.
            Files.createSymbolicLink(root.resolve("index.html"), external)

            // The whole load returns null rather than indexing the linked index file.
            assertNull(loadHostedWebDistribution(root) {})
        } finally {
            root.resolve("index.html").deleteIfExists()
            root.toFile().deleteRecursively()
            external.deleteIfExists()
        }
    }
}
