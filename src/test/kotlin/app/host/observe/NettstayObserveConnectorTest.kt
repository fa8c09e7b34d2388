/*
 * Exercises the observe connector against a Ktor MockEngine that answers by request path, so each
 * test decides which endpoints respond, with what status and body, and can record the requests
 * made. Each test builds a connector config, calls collect with a correlation id, closes the
 * client, and then checks the per-endpoint results in the returned bundle: success flags, failure
 * classes, attempt counts, payload data and the evidence label. Credential mode is checked to
 * request health, csrf, login and auth/me before any business read. Observation-token mode is
 * checked to read only the company-observation endpoint and make no /api/auth/ call. All mocked
 * responses are built by the json helper at the bottom.
 */
package app.host.observe

import app.shared.domain.ObserveEvidenceLabel

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpResponseData
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Test

/**
 * Each test creates and closes its own HttpClient, so no mock state, cookies or recorded requests
 * carry over between tests.
 */
class NettstayObserveConnectorTest {
    @Test
    fun proof_account_classification_cannot_be_promoted_to_live() {
        // The config constructor itself must reject a credential paired with the LIVE label, so
        // this combination fails before any connector or request exists.
        assertFailsWith<IllegalArgumentException> {
            NettstayConnectorConfig(
                credential = NettstayCredential("live@example.test", "secret"),
                expectedOrganisationId = "tenant-live",
                evidenceLabel = ObserveEvidenceLabel.LIVE,
            )
        }
    }

    @Test
    fun collect_performs_only_allowlisted_reads_plus_login_and_retains_no_credentials() = runBlocking {
        // Each request's method and encoded path are recorded in arrival order, so the assertions
        // can count POSTs and identify which path received the only one.
        val requests = mutableListOf<Pair<HttpMethod, String>>()
        val client = HttpClient(MockEngine { request ->
            requests += request.method to request.url.encodedPath
            val path = request.url.encodedPath
            // Paths not listed fall through to a 404, so a read outside this set would appear as a
            // failed result and break the all-succeeded assertion below.
            when {
                path == "/health" -> json("""{"status":"ok"}""")
                path == "/api/auth/csrf" -> json("""{"csrfToken":"csrf-value"}""")
                // Login matches only as a POST. Passing an explicit Headers value replaces the
                // helper's default, so this response carries Set-Cookie but no Content-Type
                // header.
                path == "/api/auth/login" && request.method == HttpMethod.Post -> json(
                    """{"message":"Welcome back"}""",
                    headersOf(HttpHeaders.SetCookie, "connect.sid=session; Path=/; HttpOnly"),
                )
                // The organisationId here equals expectedOrganisationId in the config, which the
                // tenant check needs before business reads can proceed.
                path == "/api/auth/me" -> json("""{"user":{"role":"staff"},"organisationId":"synthetic"}""")
                path == "/api/analytics/finance-summary" -> json("""{"netIncome":1200,"growth":12.5,"growthPct":12.5,"serviceFeesEstimate":20,"tenantId":"synthetic"}""")
                path == "/api/analytics/pipeline" -> json("""{"closeRate":62.5}""")
                path == "/api/analytics/top-properties" -> json("""[{"name":"Unit 1"}]""")
                path == "/api/analytics/channels" -> json("""[{"name":"direct"}]""")
                path == "/api/tax-compliance/summary" -> json("""{"complianceRate":95,"totalPendingRemittance":100,"totalFilingEstimate":50,"totalPaidRemittance":75}""")
                path == "/api/tax-compliance" -> json("""{"compliant":20,"needsAttention":1,"overdue":0}""")
                path == "/api/tax-compliance/deadlines" -> json("""{"upcoming":["VAT"]}""")
                path == "/api/tax-compliance/registrations" -> json("""{"registered":true}""")
                path == "/api/tax-compliance/property-risk" -> json("""{"high":0}""")
                // startsWith also matches longer paths under this prefix, while the other branches
                // require an exact path.
                path.startsWith("/api/finance/income") -> json("""[{"amount":1}]""")
                path.startsWith("/api/finance/expenses") -> json("""[]""")
                path == "/api/finance/owner-balances" -> json("""{"balance":900}""")
                path == "/api/finance/commissions-v2" -> json("""{"total":30}""")
                path == "/api/finance/trust-votes" -> json("""{"open":0}""")
                path == "/api/properties" -> json("""[{"id":1}]""")
                path == "/api/reservations/arriving-today" -> json("""{"count":1}""")
                else -> json("""{}""", status = HttpStatusCode.NotFound)
            }
        })
        // The SYNTHETIC label is paired with a credential here, unlike the rejected LIVE pairing
        // in the first test.
        val connector = NettstayObserveConnector(
            client = client,
            config = NettstayConnectorConfig(
                credential = NettstayCredential("synthetic@example.test", "not-a-real-secret"),
                expectedOrganisationId = "synthetic",
                evidenceLabel = ObserveEvidenceLabel.SYNTHETIC,
            ),
        )

        val bundle = connector.collect("corr-success")
        client.close()

        // With credential login and every response succeeding, the result map must hold exactly
        // one entry fewer than the endpoint enum, so one endpoint produces no result on this path.
        assertEquals(NettstayEndpoint.entries.size - 1, bundle.results.size)
        assertTrue(bundle.results.values.all { it.succeeded })
        // Only one POST is allowed in a full cycle, and the next line requires it to be the login;
        // every business read must therefore use another method.
        assertEquals(1, requests.count { it.first == HttpMethod.Post })
        assertEquals("/api/auth/login", requests.single { it.first == HttpMethod.Post }.second)
        // The bundle's string form must contain neither the password nor the username, so the
        // bundle must neither hold nor render the credential.
        assertFalse(bundle.toString().contains("not-a-real-secret"))
        assertFalse(bundle.toString().contains("synthetic@example.test"))
    }

    @Test
    fun company_observation_classification_comes_only_from_authoritative_provenance() = runBlocking {
        val requests = mutableListOf<Pair<HttpMethod, String>>()
        val client = HttpClient(MockEngine { request ->
            requests += request.method to request.url.encodedPath
            when (request.url.encodedPath) {
                // The path comes from the enum, so the test follows any change to the endpoint
                // definition. The property count of 1 matches the one entry in the properties
                // array, and every population is marked complete.
                NettstayEndpoint.COMPANY_OBSERVATION.path -> json("""
                    {
                      "schemaVersion":"onpoint.company-observation.v1",
                      "evidenceLabel":"live-production",
                      "generatedAt":"2026-07-15T03:00:00Z",
                      "properties":[
                        {"id":"p-1","name":"Production Synthetic","status":"Live","requestId":"req-property-1"}
                      ],
                      "bookings":[],
                      "serviceRequests":[],
                      "payouts":[],
                      "metrics":{
                        "activeOccupancy":0,"totalWorkOrders":0,"activeWorkOrders":0,
                        "scheduledPayoutLinesL30d":0,"paidPayoutAmountL60d":0,
                        "routingCompleteness":1,"activeBlockers":0
                      },
                      "degradedDependencies":[],
                      "exclusions":{"financialTransactionContent":"excluded","messageAndAttachmentContent":"excluded"},
                      "completeness":{
                        "properties":{"status":"complete","count":1},
                        "bookings":{"status":"complete","count":0},
                        "serviceRequests":{"status":"complete","count":0},
                        "payouts":{"status":"complete","count":0}
                      }
                    }
                """.trimIndent())
                else -> throw AssertionError("authentication or another endpoint was requested")
            }
        })
        // There is no credential and no evidence label in this config, only an observation token
        // and a secret reference, so any label in the bundle has to come from the response.
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = null,
                observationToken = NettstayObservationToken("observer-token-that-is-long-enough-123"),
                observationSecretReference = "operator-approved-secret-reference",
            ),
        )

        val bundle = connector.collect("corr-live-company")
        client.close()

        // The payload's evidenceLabel value is what maps to LIVE_PRODUCTION, which is the
        // provenance this test requires the label to come from.
        assertEquals(ObserveEvidenceLabel.LIVE_PRODUCTION, bundle.authenticatedEvidenceLabel)
        assertTrue(bundle.results.getValue(NettstayEndpoint.COMPANY_OBSERVATION).succeeded)
        assertFalse(requests.any { it.second.startsWith("/api/auth/") })
    }

    @Test
    fun company_observation_with_incomplete_population_fails_closed() = runBlocking {
        val client = HttpClient(MockEngine { request ->
            when (request.url.encodedPath) {
                // This payload matches a valid one, except that serviceRequests is marked
                // incomplete even though its count agrees with the empty array.
                NettstayEndpoint.COMPANY_OBSERVATION.path -> json("""
                    {
                      "schemaVersion":"onpoint.company-observation.v1",
                      "evidenceLabel":"live-production",
                      "generatedAt":"2026-07-15T03:00:00Z",
                      "properties":[],"bookings":[],"serviceRequests":[],"payouts":[],
                      "metrics":{
                        "activeOccupancy":0,"totalWorkOrders":0,"activeWorkOrders":0,
                        "scheduledPayoutLinesL30d":0,"paidPayoutAmountL60d":0,
                        "routingCompleteness":1,"activeBlockers":0
                      },
                      "degradedDependencies":[],
                      "exclusions":{"financialTransactionContent":"excluded","messageAndAttachmentContent":"excluded"},
                      "completeness":{
                        "properties":{"status":"complete","count":0},
                        "bookings":{"status":"complete","count":0},
                        "serviceRequests":{"status":"incomplete","count":0},
                        "payouts":{"status":"complete","count":0}
                      }
                    }
                """.trimIndent())
                else -> throw AssertionError("authentication or another endpoint was requested")
            }
        })
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = null,
                observationToken = NettstayObservationToken("observer-token-that-is-long-enough-123"),
                observationSecretReference = "operator-approved-secret-reference",
            ),
        )

        val bundle = connector.collect("corr-incomplete")
        client.close()

        // Failing closed means both results at once: the label drops to UNKNOWN and the endpoint
        // result becomes MALFORMED_PAYLOAD, rather than the label being kept with partial data.
        assertEquals(ObserveEvidenceLabel.UNKNOWN, bundle.authenticatedEvidenceLabel)
        assertEquals(NettstaySourceFailure.MALFORMED_PAYLOAD, bundle.results.getValue(NettstayEndpoint.COMPANY_OBSERVATION).failure)
    }

    @Test
    fun company_observation_with_malformed_metric_envelope_fails_closed() = runBlocking {
        val client = HttpClient(MockEngine { request ->
            when (request.url.encodedPath) {
                // The only defect in this payload is activeOccupancy, which is given as an array
                // instead of a number. The envelope check must therefore inspect each metric's
                // type, not just the keys present.
                NettstayEndpoint.COMPANY_OBSERVATION.path -> json("""
                    {
                      "schemaVersion":"onpoint.company-observation.v1",
                      "evidenceLabel":"live-production",
                      "generatedAt":"2026-07-15T03:00:00Z",
                      "properties":[],"bookings":[],"serviceRequests":[],"payouts":[],
                      "metrics":{
                        "activeOccupancy":[0],"totalWorkOrders":0,"activeWorkOrders":0,
                        "scheduledPayoutLinesL30d":0,"paidPayoutAmountL60d":0,
                        "routingCompleteness":1,"activeBlockers":0
                      },
                      "degradedDependencies":[],
                      "exclusions":{"financialTransactionContent":"excluded","messageAndAttachmentContent":"excluded"},
                      "completeness":{
                        "properties":{"status":"complete","count":0},
                        "bookings":{"status":"complete","count":0},
                        "serviceRequests":{"status":"complete","count":0},
                        "payouts":{"status":"complete","count":0}
                      }
                    }
                """.trimIndent())
                else -> throw AssertionError("authentication or another endpoint was requested")
            }
        })
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = null,
                observationToken = NettstayObservationToken("observer-token-that-is-long-enough-123"),
                observationSecretReference = "operator-approved-secret-reference",
            ),
        )

        val bundle = connector.collect("corr-malformed-metric")
        client.close()

        assertEquals(ObserveEvidenceLabel.UNKNOWN, bundle.authenticatedEvidenceLabel)
        assertEquals(NettstaySourceFailure.MALFORMED_PAYLOAD, bundle.results.getValue(NettstayEndpoint.COMPANY_OBSERVATION).failure)
    }

    @Test
    fun missing_credential_does_not_attempt_authentication_and_reports_unavailable_evidence() = runBlocking {
        val paths = mutableListOf<String>()
        val client = HttpClient(MockEngine { request ->
            paths += request.url.encodedPath
            json("""{"status":"ok"}""")
        })
        // The single positional argument is a null credential, so every other setting keeps its
        // default.
        val connector = NettstayObserveConnector(client, NettstayConnectorConfig(null))

        val bundle = connector.collect("corr-no-secret")
        client.close()

        // With no credential, health is the only path requested: no csrf, login or business read
        // is attempted.
        assertEquals(listOf("/health"), paths)
        assertTrue(bundle.results.getValue(NettstayEndpoint.HEALTH).succeeded)
        // Because no request was made, AUTH_ME must report CREDENTIAL_NOT_CONFIGURED with null
        // data, not a network failure class.
        assertEquals(
            NettstaySourceFailure.CREDENTIAL_NOT_CONFIGURED,
            bundle.results.getValue(NettstayEndpoint.AUTH_ME).failure,
        )
        assertNull(bundle.results.getValue(NettstayEndpoint.AUTH_ME).data)
    }

    @Test
    fun failure_classes_are_explicit_and_transient_reads_retry_only_within_the_bound() = runBlocking {
        val attempts = mutableMapOf<String, Int>()
        // 512 * 1024 + 1024 = 525312 characters, which is 1024 over the 524288-byte limit set in
        // the config below.
        val oversized = "x".repeat(512 * 1024 + 1024)
        val client = HttpClient(MockEngine { request ->
            val path = request.url.encodedPath
            // Attempts are counted per path on the engine side, so the retry assertions reflect
            // real requests and not only the connector's own counters.
            attempts[path] = (attempts[path] ?: 0) + 1
            // csrf and login have no branch here and get a 200 with "[]" from the else branch, yet
            // auth/me is still expected to succeed.
            when (path) {
                "/api/auth/me" -> json("""{"user":{"role":"staff"},"organisationId":"synthetic"}""")
                "/api/properties" -> json("""{}""", status = HttpStatusCode.Forbidden)
                "/api/finance/income" -> json("""{}""", status = HttpStatusCode.TooManyRequests)
                "/api/finance/expenses" -> json("""{}""", status = HttpStatusCode.ServiceUnavailable)
                "/api/finance/summary" -> json("not-json")
                "/api/tax-compliance" -> json(oversized)
                else -> json("""[]""")
            }
        })
        // maxRetries = 1 allows at most two attempts per read: the first try plus one retry.
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = NettstayCredential("synthetic@example.test", "secret"),
                expectedOrganisationId = "synthetic",
                maxRetries = 1,
                maxResponseBytes = 512 * 1024,
            ),
        )

        val bundle = connector.collect("corr-failures")
        client.close()

        assertTrue(bundle.results.getValue(NettstayEndpoint.AUTH_ME).succeeded)
        // A 403 maps to FORBIDDEN. Its attempt count is not asserted here.
        assertEquals(NettstaySourceFailure.FORBIDDEN, bundle.results.getValue(NettstayEndpoint.PROPERTIES).failure)
        assertEquals(NettstaySourceFailure.RATE_LIMITED, bundle.results.getValue(NettstayEndpoint.FINANCE_INCOME).failure)
        // A 429 is treated as transient: two attempts, which is 1 + maxRetries, before
        // RATE_LIMITED is reported.
        assertEquals(2, bundle.results.getValue(NettstayEndpoint.FINANCE_INCOME).attempts)
        // A 503 is also retried up to the bound before SERVER_ERROR is reported.
        assertEquals(NettstaySourceFailure.SERVER_ERROR, bundle.results.getValue(NettstayEndpoint.FINANCE_EXPENSES).failure)
        assertEquals(2, bundle.results.getValue(NettstayEndpoint.FINANCE_EXPENSES).attempts)
        // A 200 whose body is "not-json" maps to MALFORMED_PAYLOAD.
        assertEquals(NettstaySourceFailure.MALFORMED_PAYLOAD, bundle.results.getValue(NettstayEndpoint.FINANCE_SUMMARY).failure)
        // The oversized body is served only at /api/tax-compliance, which this assertion ties to
        // TAX_SUMMARY. Exceeding maxResponseBytes yields RESPONSE_TOO_LARGE instead of a parse
        // failure.
        assertEquals(NettstaySourceFailure.RESPONSE_TOO_LARGE, bundle.results.getValue(NettstayEndpoint.TAX_SUMMARY).failure)
        assertEquals(2, attempts["/api/finance/income"])
        assertEquals(2, attempts["/api/finance/expenses"])
        // Login is requested exactly once; the retry bound covers the business reads, and login is
        // not repeated.
        assertEquals(1, attempts["/api/auth/login"])
    }

    @Test
    fun unauthenticated_login_is_classified_and_no_business_endpoint_is_called() = runBlocking {
        val paths = mutableListOf<String>()
        // Any path outside health, csrf and login throws, so a business read, or auth/me, after
        // the 401 would fail the cycle.
        val client = HttpClient(MockEngine { request ->
            paths += request.url.encodedPath
            when (request.url.encodedPath) {
                "/health" -> json("""{"status":"ok"}""")
                "/api/auth/csrf" -> json("""{"csrfToken":"csrf-value"}""")
                "/api/auth/login" -> json("""{}""", status = HttpStatusCode.Unauthorized)
                else -> throw AssertionError("unauthorized business read was attempted")
            }
        })
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(NettstayCredential("synthetic@example.test", "secret"), "synthetic"),
        )

        val bundle = connector.collect("corr-401")
        client.close()

        // The exact list shows the connector stops right after the rejected login; auth/me is not
        // requested.
        assertEquals(listOf("/health", "/api/auth/csrf", "/api/auth/login"), paths)
        // Every endpoint flagged requiresAuthentication, including those never requested, must
        // carry UNAUTHENTICATED.
        val business = NettstayEndpoint.entries.filter { it.requiresAuthentication }
        assertTrue(business.all {
            bundle.results.getValue(it).failure == NettstaySourceFailure.UNAUTHENTICATED
        })
    }

    @Test
    fun timeout_is_redacted_and_classified() = runBlocking {
        // awaitCancellation never returns a response, so each request ends only when a timeout
        // cancels it.
        val client = HttpClient(MockEngine { awaitCancellation() })
        // The 25 ms per-request timeout applies, and with a null credential health is the only
        // read attempted.
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = null,
                requestTimeoutMillis = 25,
            ),
        )

        val bundle = connector.collect("corr-timeout")
        client.close()

        assertEquals(
            NettstaySourceFailure.TIMEOUT,
            bundle.results.getValue(NettstayEndpoint.HEALTH).failure,
        )
    }

    @Test
    fun cycle_deadline_cancels_collection_and_classifies_remaining_sources() = runBlocking {
        val client = HttpClient(MockEngine { awaitCancellation() })
        // The per-request timeout and cycleDeadlineMillis are both 60 s, so the 1 s
        // cycleTimeoutMillis is the limit that ends collection. maxRetries = 0 keeps to a single
        // attempt.
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = null,
                maxRetries = 0,
                requestTimeoutMillis = 60_000,
                cycleDeadlineMillis = 60_000,
                cycleTimeoutMillis = 1_000,
            ),
        )

        val bundle = connector.collect("corr-cycle-timeout")
        client.close()

        // Every enum entry must get a result, one more than the successful credential run, even
        // though most endpoints are never requested with a null credential.
        assertEquals(NettstayEndpoint.entries.size, bundle.results.size)
        // Every result, including AUTH_ME, is classified as TIMEOUT once the cycle limit fires,
        // rather than as CREDENTIAL_NOT_CONFIGURED.
        assertTrue(bundle.results.values.all { it.failure == NettstaySourceFailure.TIMEOUT })
    }

    @Test
    fun redirect_is_not_followed_and_cannot_receive_a_session_cookie() = runBlocking {
        // This flag is set only if auth/me is requested carrying a Cookie header. It stays false
        // if auth/me is never called.
        var secondRequestHadCookie = false
        val client = HttpClient(MockEngine { request ->
            when (request.url.encodedPath) {
                "/health" -> json("""{"status":"ok"}""")
                "/api/auth/csrf" -> json("""{"csrfToken":"csrf-value"}""")
                "/api/auth/login" -> json(
                    "{}",
                    headers = headersOf(
                        HttpHeaders.Location,
                        "https://attacker.example/interception",
                    ),
                    status = HttpStatusCode.Found,
                )
                "/api/auth/me" -> {
                    // Any Cookie header at all counts, whatever its value.
                    secondRequestHadCookie = request.headers[HttpHeaders.Cookie] != null
                    json("""{"user":{"role":"staff"},"organisationId":"synthetic"}""")
                }
                else -> throw AssertionError("no business read is expected after redirected login")
            }
        })
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = NettstayCredential("synthetic@example.test", "secret"),
                expectedOrganisationId = "synthetic",
            ),
        )

        val bundle = connector.collect("corr-redirect")
        client.close()

        // A 302 answer to login counts as a failed login, the same as a 401.
        assertEquals(
            NettstaySourceFailure.UNAUTHENTICATED,
            bundle.results.getValue(NettstayEndpoint.AUTH_ME).failure,
        )
        // No session cookie may reach the following auth/me request after the redirected login.
        assertFalse(secondRequestHadCookie)
        // AUTH_ME is asserted separately above, so the remaining authenticated endpoints are
        // checked here for the same UNAUTHENTICATED class.
        assertTrue(bundle.results
            .filterKeys { it.requiresAuthentication && it != NettstayEndpoint.AUTH_ME }
            .values
            .all { it.failure == NettstaySourceFailure.UNAUTHENTICATED })
    }

    @Test
    fun authenticated_tenant_mismatch_stops_before_business_reads() = runBlocking {
        val paths = mutableListOf<String>()
        val client = HttpClient(MockEngine { request ->
            paths += request.url.encodedPath
            when (request.url.encodedPath) {
                "/health" -> json("""{"status":"ok"}""")
                "/api/auth/csrf" -> json("""{"csrfToken":"csrf-value"}""")
                "/api/auth/login" -> json(
                    """{"message":"ok"}""",
                    headersOf(HttpHeaders.SetCookie, "sid=session; Path=/; HttpOnly"),
                )
                "/api/auth/me" -> json(
                    """{"user":{"role":"staff"},"organisationId":"different-tenant"}""",
                )
                else -> throw AssertionError("business read attempted after tenant mismatch")
            }
        })
        // The login succeeds with a session cookie, but auth/me reports a different organisationId
        // from expectedOrganisationId.
        val connector = NettstayObserveConnector(
            client,
            NettstayConnectorConfig(
                credential = NettstayCredential("synthetic@example.test", "secret"),
                expectedOrganisationId = "authorised-tenant",
            ),
        )

        val bundle = connector.collect("corr-tenant-mismatch")
        client.close()

        assertEquals(
            NettstaySourceFailure.TENANT_MISMATCH,
            bundle.results.getValue(NettstayEndpoint.AUTH_ME).failure,
        )
        // auth/me must be the last request, so the mismatch is detected before any business path
        // is read.
        assertEquals(listOf("/health", "/api/auth/csrf", "/api/auth/login", "/api/auth/me"), paths)
        // The mismatch class is propagated to every authenticated endpoint, AUTH_ME included,
        // instead of a generic failure.
        val business = NettstayEndpoint.entries.filter { it.requiresAuthentication }
        assertTrue(business.all {
            bundle.results.getValue(it).failure == NettstaySourceFailure.TENANT_MISMATCH
        })
    }

    /**
     * Default headers hold only a JSON Content-Type, and the default status is OK. A caller that
     * passes its own headers replaces them entirely, so those responses carry no Content-Type.
     */
    internal fun MockRequestHandleScope.json(
        content: String,
        headers: Headers = headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
        status: HttpStatusCode = HttpStatusCode.OK,
    ): HttpResponseData = respond(content = content, status = status, headers = headers)
}
