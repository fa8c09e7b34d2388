/*
 * Mock HTTP handler that serves a health answer and a company-scope report whose evidence class is
 * UNKNOWN, with synthetic data not excluded, one unclassified record and no metrics at all.
 */
package app.host.observe

import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData

internal class ObserveCompanyUnknownHandler(
    private val owner: NettstayObserveConnectorTest,
) {
    suspend operator fun invoke(scope: MockRequestHandleScope, request: HttpRequestData): HttpResponseData = with(owner) {
        // Only these two paths are answered; any other path throws through error, so a stray
        // request fails the mock call.
        when (request.url.encodedPath) {
            "/health" -> scope.json("""{"status":"healthy","time":"2026-09-01T00:00:00Z"}""")
            "/api/observe/company" -> scope.json(
                """{
                      "schemaVersion":1,
                      "sourceSystem":"nettstay-production",
                      "scope":"company",
                      "evidenceClass":"UNKNOWN",
                      "generatedAt":"2026-09-01T00:00:00Z",
                      "syntheticExcluded":false,
                      "population":{"unclassified":{"state":"known","value":1}},
                      "metrics":{}
                    }""",
            )
            else -> error("unexpected path")
        }
    }
}
