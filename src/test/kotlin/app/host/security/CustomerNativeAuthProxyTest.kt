/*
 * Tests the customer native-auth proxy routes against a mocked upstream HttpClient: which paths
 * count as public, what reaches the provider, and what the browser gets back. Each test builds a
 * MockEngine that counts its calls in a local `requests` variable. It then installs
 * customerNativeAuthRoutes in a Ktor test application with JSON content negotiation, posts
 * form-encoded bodies, and asserts both the response status and the call count. A rejection is
 * proven only when the counter stays unchanged. The shared config, path and body give every test
 * the same valid request, which single cases then alter one piece at a time.
 */
package app.host.security

import app.host.protectRoutes
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class CustomerNativeAuthProxyTest {
    /**
     * Fixed tenant settings passed to customerNativeAuthRoutes. The baseline body takes its
     * client_id from clientId, and the upstream URL check in the second test builds its host from
     * tenantId.
     */
    private val config =
        CustomerPortalAuthConfig(
            tenantId = "11111111-1111-1111-1111-111111111111",
            clientId = "22222222-2222-2222-2222-222222222222",
            authority = "https://11111111-1111-1111-1111-111111111111.ciamlogin.com/11111111-1111-1111-1111-111111111111",
            scope = "api://33333333-3333-3333-3333-333333333333/control.access",
        )
    /**
     * Most tests post to this endpoint. Removing the /api/portal/auth/native prefix leaves
     * /oauth2/v2.0/initiate, which is the path the mock expects on the upstream host.
     */
    private val path = "/api/portal/auth/native/oauth2/v2.0/initiate"
    /**
     * A valid form body: the configured client_id, a URL-encoded username (%40 decodes to @) and a
     * challenge_type list whose spaces are written as +. Tests append fields to this string or
     * replace parts of it to build the rejected variants.
     */
    private val body =
        "client_id=${config.clientId}&" +
            "username=customer%40example.test&" +
            "challenge_type=password+oob+redirect"

    @Test
    fun only_exact_supported_SDK_endpoints_are_public() {
        // An oauth2 v2.0 endpoint and a signup v1.0 endpoint must both count as public paths.
        assertTrue(isCustomerNativeAuthPath(path))
        assertTrue(isCustomerNativeAuthPath("/api/portal/auth/native/signup/v1.0/start"))
        // Each entry differs from an accepted path by a trailing segment, a query string, a
        // dot-dot segment, an embedded URL, or a prefix that only shares the letters "native". The
        // last two lie outside the native-auth prefix. Each path is passed as the failure message,
        // so a failing case names itself.
        listOf(
            "$path/extra",
            "$path?target=other",
            "/api/portal/auth/native/../api/account/registration",
            "/api/portal/auth/native/https://other.test",
            "/api/portal/auth/nativeish/oauth2/v2.0/token",
            "/api/account/registration",
            "/api/hq/staff/customers",
        ).forEach { assertFalse(isCustomerNativeAuthPath(it), it) }
    }

    @Test
    fun fixed_tenant_receives_only_form_body_without_browser_credentials() =
        testApplication {
            var requests = 0
            val upstream = HttpClient(
                MockEngine { request ->
                    requests += 1
                    // The upstream URL must be the tenant host followed only by the part of the
                    // path after the local prefix, here ending in /oauth2/v2.0/initiate, with no
                    // query string.
                    assertEquals(
                        "https://${config.tenantId}.ciamlogin.com${path.removePrefix("/api/portal/auth/native")}",
                        request.url.toString(),
                    )
                    // Neither the query parameters nor the headers may carry the Authorization or
                    // Cookie values the browser sent.
                    assertNull(request.url.parameters[HttpHeaders.Authorization])
                    assertNull(request.headers[HttpHeaders.Authorization])
                    assertNull(request.headers[HttpHeaders.Cookie])
                    // The body must arrive exactly as posted, so the proxy may not re-encode,
                    // reorder or add form fields.
                    assertEquals(body, request.body.toByteArray().decodeToString())
                    respond(
                        """{"ChallengeType":"password"}""",
                        HttpStatusCode.OK,
                        headersOf(
                            HttpHeaders.ContentType,
                            ContentType.Application.Json.toString(),
                        ),
                    )
                },
            )
            // The registration route answers 401 by itself. Requesting it at the end checks that
            // the route is still unauthorized after the native-auth routes and protectRoutes are
            // added in this order.
            application {
                install(ContentNegotiation) { json() }
                routing {
                    customerNativeAuthRoutes(config, upstream)
                    get("/api/account/registration") { call.respond(HttpStatusCode.Unauthorized) }
                    protectRoutes(staffValidator = null, trustedOrigin = "native-test", localDevelopment = true)
                }
            }

            // Host and Origin agree on localhost over http, which is the accepted same-origin
            // case. The Authorization and Cookie values are sent only so the mock can check that
            // they were not forwarded.
            val response = client.post(path) {
                header(HttpHeaders.Host, "localhost")
                header(HttpHeaders.Origin, "http://localhost")
                header(HttpHeaders.Authorization, "Bearer do-not-forward")
                header(HttpHeaders.Cookie, "do-not-forward=true")
                contentType(ContentType.Application.FormUrlEncoded)
                setBody(this@CustomerNativeAuthProxyTest.body)
            }

            // The response must be uncacheable and carry no CORS or Set-Cookie header, and it must
            // have cost exactly one upstream call.
            assertEquals(HttpStatusCode.OK, response.status)
            assertEquals("no-store", response.headers[HttpHeaders.CacheControl])
            assertEquals(null, response.headers[HttpHeaders.AccessControlAllowOrigin])
            assertEquals(null, response.headers[HttpHeaders.SetCookie])
            assertEquals(1, requests)
            assertEquals(
                HttpStatusCode.Unauthorized,
                client.get("/api/account/registration").status,
            )
            // Every test closes its mock client at the end of the block.
            upstream.close()
        }

    @Test
    fun foreign_origin_missing_origin_queries_and_invalid_client_never_reach_provider() =
        testApplication {
            var requests = 0
            val upstream = HttpClient(
                MockEngine {
                    requests += 1
                    respond("unreachable", HttpStatusCode.OK)
                },
            )
            application {
                install(ContentNegotiation) { json() }
                routing { customerNativeAuthRoutes(config, upstream) }
            }
            // Cases in order: no Origin, a foreign Origin, a query string on the path, a different
            // client_id, a repeated client_id, and added scope, client_secret or redirect_uri
            // fields. The last case appends 64 filler fields before a conflicting client_id, so
            // that client_id comes only after 67 other fields (3 baseline plus 64).
            listOf(
                Triple(null, path, body),
                Triple("https://other.test", path, body),
                Triple("https://localhost", "$path?target=https://other.test", body),
                Triple("http://localhost", path, body.replace(config.clientId, "other-client")),
                Triple("http://localhost", path, "$body&client_id=${config.clientId}"),
                Triple("http://localhost", path, "$body&scope=User.Read"),
                Triple("http://localhost", path, "$body&client_secret=not-permitted"),
                Triple("http://localhost", path, "$body&redirect_uri=https://other.test"),
                Triple(
                    "http://localhost",
                    path,
                    body + (1..64).joinToString(separator = "") { "&field$it=value" } +
                        "&client_id=other-client",
                ),
            ).forEach { (origin, requestPath, requestBody) ->
                val response = client.post(requestPath) {
                    header(HttpHeaders.Host, "localhost")
                    origin?.let { header(HttpHeaders.Origin, it) }
                    contentType(ContentType.Application.FormUrlEncoded)
                    setBody(requestBody)
                }
                // Either 403 or 400 passes, because the list mixes origin failures with body
                // failures. Only the path is given as the message, so the body cases share one
                // label.
                assertTrue(response.status in listOf(HttpStatusCode.Forbidden, HttpStatusCode.BadRequest), requestPath)
            }
            // Zero upstream calls proves that every case was stopped before the provider.
            assertEquals(0, requests)
            upstream.close()
        }

    @Test
    fun oversized_browser_and_provider_payloads_are_bounded() = testApplication {
        var requests = 0
        val upstream = HttpClient(
            MockEngine {
                requests += 1
                // The provider reply is JSON over 70,000 bytes long. It checks that an oversized
                // upstream answer becomes 502 rather than being passed on to the browser.
                respond("""{"error":"${"x".repeat(70_000)}"}""", HttpStatusCode.OK)
            },
        )
        application {
            install(ContentNegotiation) { json() }
            routing { customerNativeAuthRoutes(config, upstream) }
        }

        val oversized = client.post(path) {
            header(HttpHeaders.Host, "localhost")
            header(HttpHeaders.Origin, "http://localhost")
            contentType(ContentType.Application.FormUrlEncoded)
            // The extra field alone is 65,536 characters, so the whole body is over 64 KiB. It
            // must get 413 without any upstream call.
            setBody("${this@CustomerNativeAuthProxyTest.body}&unexpected=${"x".repeat(65_536)}")
        }
        assertEquals(HttpStatusCode.PayloadTooLarge, oversized.status)
        assertEquals(0, requests)

        val largeProviderResponse = client.post(path) {
            header(HttpHeaders.Host, "localhost")
            header(HttpHeaders.Origin, "http://localhost")
            contentType(ContentType.Application.FormUrlEncoded)
            setBody(this@CustomerNativeAuthProxyTest.body)
        }
        // The same request with the normal body does reach the provider once, and the oversized
        // reply turns into 502.
        assertEquals(HttpStatusCode.BadGateway, largeProviderResponse.status)
        assertEquals(1, requests)
        upstream.close()
    }

    @Test
    fun token_endpoint_rejects_ROPC_without_native_continuation_and_foreign_scopes() =
        testApplication {
            var requests = 0
            val upstream = HttpClient(
                MockEngine {
                    requests += 1
                    respond("unreachable", HttpStatusCode.OK)
                },
            )
            application {
                install(ContentNegotiation) { json() }
                routing { customerNativeAuthRoutes(config, upstream) }
            }
            listOf(
                "grant_type=password&username=customer%40example.test&password=synthetic",
                "grant_type=client_credentials",
                "grant_type=refresh_token",
                "grant_type=password&continuation_token=synthetic&scope=api%3A%2F%2Fother%2Fcontrol.access",
            ).forEach { suffix ->
                val response = client.post("/api/portal/auth/native/oauth2/v2.0/token") {
                    header(HttpHeaders.Host, "localhost")
                    header(HttpHeaders.Origin, "http://localhost")
                    contentType(ContentType.Application.FormUrlEncoded)
                    setBody("client_id=${config.clientId}&$suffix")
                }
                assertEquals(HttpStatusCode.BadRequest, response.status)
            }
            assertEquals(0, requests)
            upstream.close()
        }

    @Test
    fun provider_redirects_HTML_and_invalid_JSON_fail_explicitly_instead_of_being_followed() =
        testApplication {
            // Counts provider calls so each call can return a different bad response.
            var mode = 0
            // Setting followRedirects to false stops the client from following the 307 itself. The
            // routes therefore receive the redirect response and must turn it into 502.
            val upstream = HttpClient(
                MockEngine {
                    // Each provider call yields the next kind of bad response
                    when (mode++) {
                        0 -> respond(
                            "",
                            HttpStatusCode.TemporaryRedirect,
                            headersOf(HttpHeaders.Location, "https://other.test/authorize"),
                        )
                        1 -> respond(
                            "<html><body>unexpected</body></html>",
                            HttpStatusCode.OK,
                            headersOf(HttpHeaders.ContentType, ContentType.Text.Html.toString()),
                        )
                        else -> respond(
                            "not-json",
                            HttpStatusCode.OK,
                            headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
                        )
                    }
                },
            ) { followRedirects = false }
            application {
                install(ContentNegotiation) { json() }
                routing { customerNativeAuthRoutes(config, upstream) }
            }

            // The three posts use modes 0, 1 and 2 in order: redirect, HTML page, invalid JSON.
            // Each must give 502, and the response body must not contain the redirect's target
            // host.
            repeat(3) {
                val response = client.post(path) {
                    header(HttpHeaders.Host, "localhost")
                    header(HttpHeaders.Origin, "http://localhost")
                    contentType(ContentType.Application.FormUrlEncoded)
                    setBody(this@CustomerNativeAuthProxyTest.body)
                }
                assertEquals(HttpStatusCode.BadGateway, response.status)
                assertFalse(response.bodyAsText().contains("other.test"))
            }
            upstream.close()
        }

    @Test
    fun unconfigured_identity_is_unavailable() = testApplication {
        val upstream = HttpClient(
            MockEngine {
                respond("unreachable", HttpStatusCode.OK)
            },
        )
        application {
            install(ContentNegotiation) { json() }
            // Passing a null config makes the native-auth path answer 503. The post below sends no
            // Origin, no content type and no body, so this status comes before those checks, which
            // would otherwise reject the request.
            routing { customerNativeAuthRoutes(null, upstream) }
        }
        assertEquals(HttpStatusCode.ServiceUnavailable, client.post(path).status)
        upstream.close()
    }

    @Test
    fun colterhq_origin_is_accepted_via_HTTPS_reverse_proxy_and_direct_HTTPS_host_while_spoofing_is_rejected() = testApplication {
        var requests = 0
        val upstream = HttpClient(
            MockEngine {
                requests += 1
                respond(
                    """{"ChallengeType":"password"}""",
                    HttpStatusCode.OK,
                    headersOf(
                        HttpHeaders.ContentType,
                        ContentType.Application.Json.toString(),
                    ),
                )
            },
        )
        application {
            install(ContentNegotiation) { json() }
            routing { customerNativeAuthRoutes(config, upstream) }
        }

        // Test the actual proxy-chain scenario:
        // client --HTTPS--> public host --HTTP--> app
        // Host = app-only internal hostname
        // Origin + forwarded headers = public browser facts
        val proxiedResponse = client.post(path) {
            // This Host is an internal name that matches nothing in Origin. The request passes
            // only because X-Forwarded-Host and X-Forwarded-Proto together match the Origin, with
            // the host compared regardless of case (Portal.Example against portal.example).
            header(HttpHeaders.Host, "app-host-private.internal.example")
            header(HttpHeaders.Origin, "https://portal.example")
            header("X-Forwarded-Host", "Portal.Example")
            header("X-Forwarded-Proto", "https")
            contentType(ContentType.Application.FormUrlEncoded)
            setBody(this@CustomerNativeAuthProxyTest.body)
        }
        assertEquals(HttpStatusCode.OK, proxiedResponse.status)
        // Each accepted request costs one upstream call, so the count grows to 2 after the direct
        // request.
        assertEquals(1, requests)

        // Actual direct HTTPS test
        val directResponse = client.post(path) {
            // With no forwarded headers, a Host equal to the Origin's host is accepted for this
            // https Origin.
            header(HttpHeaders.Host, "portal.example")
            header(HttpHeaders.Origin, "https://portal.example")
            contentType(ContentType.Application.FormUrlEncoded)
            setBody(this@CustomerNativeAuthProxyTest.body)
        }
        assertEquals(HttpStatusCode.OK, directResponse.status)
        assertEquals(2, requests)

        // Unsafe spoofing and malformed cases
        listOf(
            // missing forwarded metadata
            Triple("https://portal.example", null, "https"),
            Triple("https://portal.example", "portal.example", null),
            // wrong proto
            Triple("https://portal.example", "portal.example", "http"),
            Triple("http://portal.example", "portal.example", "https"),
            // deceptive lookalikes
            Triple("https://portal.example.attacker.test", "portal.example", "https"),
            Triple("https://evil.portal.example", "portal.example", "https"),
            // malformed forwarded facts
            Triple("https://portal.example", "portal.example, attacker.test", "https"),
            // Origin with userinfo / port / path / query / fragment
            Triple("https://user@portal.example", "portal.example", "https"),
            Triple("https://portal.example:8443", "portal.example", "https"),
            Triple("https://portal.example/portal", "portal.example", "https"),
            Triple("https://portal.example?next=1", "portal.example", "https"),
            Triple("https://portal.example#frag", "portal.example", "https"),
        ).forEach { (origin, forwardedHost, forwardedProto) ->
            val response = client.post(path) {
                // Every case keeps the internal Host, so acceptance could only come from the
                // forwarded headers. Origin, X-Forwarded-Host and X-Forwarded-Proto vary with each
                // Triple, and a null value means the header is left out.
                header(HttpHeaders.Host, "app-host-private.internal.example")
                header(HttpHeaders.Origin, origin)
                forwardedHost?.let { header("X-Forwarded-Host", it) }
                forwardedProto?.let { header("X-Forwarded-Proto", it) }
                contentType(ContentType.Application.FormUrlEncoded)
                setBody(this@CustomerNativeAuthProxyTest.body)
            }

            // Here the expected status is exactly 403, unlike the mixed 403/400 cases earlier. The
            // message lists all three values, so a failing case names itself.
            assertEquals(
                HttpStatusCode.Forbidden,
                response.status,
                "Expected 403 for $origin / $forwardedHost / $forwardedProto",
            )
        }

        // Ensure the provider was never touched for any spoofed attempt.
        assertEquals(2, requests)

        upstream.close()
    }
}
