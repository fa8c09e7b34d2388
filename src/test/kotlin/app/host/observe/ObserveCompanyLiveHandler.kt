/*
 * Mock HTTP handler that serves a health answer and a company-scope observation report claiming
 * live production evidence, with synthetic data excluded and zero unclassified population. Its
 * single metric, CUSTOMERS, is marked proven, current and high-confidence, yet its value is a JSON
 * object rather than a number.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData

internal class ObserveCompanyLiveHandler(
    private val owner: NettstayObserveConnectorTest,
) {
    suspend operator fun invoke(scope: MockRequestHandleScope, request: HttpRequestData): HttpResponseData = with(owner) {
        // Routing is by encoded path only, so query strings play no part; any other path throws
        // through error and fails the mock call.
        when (request.url.encodedPath) {
            "/health" -> scope.json("""{"status":"healthy","time":"2026-09-01T00:00:00Z"}""")
            "/api/observe/company" -> scope.json(
                """{
                      "schemaVersion":1,
                      "sourceSystem":"nettstay-production",
                      "scope":"company",
                      "evidenceClass":"LIVE_PRODUCTION",
                      "generatedAt":"2026-09-01T00:00:00Z",
                      "syntheticExcluded":true,
                      "population":{"unclassified":{"state":"known","value":0}},
                      "metrics":{"CUSTOMERS":{
                        "value":{"unexpected":"object"},
                        "status":"PROVEN",
                        "source":"identity",
                        "evidenceClass":"LIVE_PRODUCTION",
                        "observedAt":"2026-09-01T00:00:00Z",
                        "freshness":"CURRENT",
                        "confidence":"HIGH"
                      }}
                    }""",
            )
            else -> error("unexpected path")
        }
    }
}
