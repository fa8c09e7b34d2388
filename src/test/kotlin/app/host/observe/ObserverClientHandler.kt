/*
 * Mock-engine handler for the observer-token test. It logs each method and path pair and answers
 * health. For the company observe endpoint, it first checks the bearer token, then returns a
 * company-scope document with one CUSTOMERS metric marked PROVEN. Every other path throws, so any
 * call to auth or business endpoints fails the test.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlin.test.assertEquals

internal fun NettstayObserveConnectorTest.observerClientHandler(
    requests: MutableList<Pair<HttpMethod, String>>,
    scope: MockRequestHandleScope,
    request: HttpRequestData,
): HttpResponseData {
    requests += request.method to request.url.encodedPath
    return when (request.url.encodedPath) {
        "/health" -> scope.json("""{"service":"web-bff","status":"healthy","time":"2026-09-01T00:00:00Z"}""")
        "/api/observe/company" -> {
            // A missing or different Authorization header makes assertEquals throw inside the
            // engine. The test then fails at this request instead of the connector getting a
            // response.
            assertEquals(
                "Bearer observer-token-that-is-long-enough-123",
                request.headers[HttpHeaders.Authorization],
            )
            scope.json(
                content =
                    """{
                          "schemaVersion":1,
                          "sourceSystem":"nettstay-production",
                          "scope":"company",
                          "evidenceClass":"LIVE_PRODUCTION",
                          "generatedAt":"2026-09-01T00:00:00Z",
                          "syntheticExcluded":true,
                          "population":{"unclassified":{"state":"known","value":0}},
                          "metrics":{"CUSTOMERS":{
                            "value":"0","status":"PROVEN","source":"identity",
                            "evidenceClass":"LIVE_PRODUCTION","observedAt":"2026-09-01T00:00:00Z",
                            "freshness":"CURRENT","confidence":"HIGH"
                          }}
                        }""",
            )
        }
        else -> error("unexpected path ${request.url.encodedPath}")
    }
}
