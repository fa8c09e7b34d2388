package app.host.observe

import app.shared.domain.ObserveEvidenceLabel
import app.shared.domain.ObserveMetricStatus

import kotlin.test.assertEquals
import kotlin.test.assertTrue

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

internal suspend fun LiveObserveServiceTest.runLiveObserveServiceTest() {
    // One fixed instant drives every timestamp and the service clock, so the test result does not
    // depend on wall time.
    val now = Instant.parse("2026-09-01T11:00:00Z")
    val health = NettstaySourceResult(
        endpoint = NettstayEndpoint.HEALTH,
        httpStatus = 200,
        body = Json.parseToJsonElement("""{"status":"healthy","time":"2026-09-01T11:00:00Z"}"""),
        attemptedAt = now,
        observedAt = now,
        correlationId = "corr-live",
    )
    // Customer and property counts are a proven "0", while revenue is UNKNOWN with a null value.
    // This checks that a known zero stays distinct from a missing value.
    val company = NettstaySourceResult(
        endpoint = NettstayEndpoint.COMPANY_OBSERVATION,
        httpStatus = 200,
        body = Json.parseToJsonElement(
            """{
                  "schemaVersion":1,
                  "sourceSystem":"nettstay-production",
                  "scope":"company",
                  "evidenceClass":"LIVE_PRODUCTION",
                  "generatedAt":"2026-09-01T11:00:00Z",
                  "syntheticExcluded":true,
                  "population":{"unclassified":{"state":"known","value":0}},
                  "metrics":{
                    "CUSTOMERS":{"value":"0","status":"PROVEN","source":"identity","evidenceClass":"LIVE_PRODUCTION","observedAt":"2026-09-01T11:00:00Z","freshness":"CURRENT","confidence":"HIGH"},
                    "PROPERTIES":{"value":"0","status":"PROVEN","source":"property","evidenceClass":"LIVE_PRODUCTION","observedAt":"2026-09-01T11:00:00Z","freshness":"CURRENT","confidence":"HIGH"},
                    "REVENUE":{"value":null,"status":"UNKNOWN","source":"finance","evidenceClass":"UNKNOWN","observedAt":"2026-09-01T11:00:00Z","freshness":"UNKNOWN","confidence":"LOW","reason":"NO_REVENUE_SOURCE"},
                    "NOTIFICATIONS_BY_STATUS":{"value":"{}","status":"PROVEN","source":"notifications","evidenceClass":"LIVE_PRODUCTION","observedAt":"2026-09-01T11:00:00Z","freshness":"CURRENT","confidence":"HIGH"}
                  }
                }""",
        ),
        attemptedAt = now,
        observedAt = now,
        correlationId = "corr-live",
    )
    // Only the HEALTH and COMPANY_OBSERVATION results are supplied; no other endpoint has a result
    // in this bundle.
    val service = LiveObserveService(
        source = LiveObserveServiceTest.FixedSource(
            NettstaySourceBundle(
                results = mapOf(
                    NettstayEndpoint.HEALTH to health,
                    NettstayEndpoint.COMPANY_OBSERVATION to company,
                ),
                evidenceClass = ObserveEvidenceLabel.LIVE_PRODUCTION,
                observedAt = now,
                correlationId = "corr-live",
            ),
        ),
        observeRepository = observeRepository,
        modeRepository = modeRepository,
        executiveRepository = executiveRepository,
        knowledgeService = knowledgeService,
        clock = { now },
        workerId = "tenant-live-company",
    )

    val cycle = service.run(workerId = "tenant-live-company", principalId = "operator")
    // A successful run must have stored a snapshot for this worker. If it did not, !! throws and
    // the test fails.
    val snapshot = service.latestSnapshot("tenant-live-company")!!
    assertEquals(ObserveEvidenceLabel.LIVE_PRODUCTION, snapshot.evidenceClass)
    assertTrue(snapshot.syntheticExcluded)
    assertEquals("0", snapshot.metrics.single { it.metricId == "nettstay-company-customers" }.value)
    assertEquals(ObserveMetricStatus.UNKNOWN, snapshot.metrics.single { it.metricId == "nettstay-company-revenue" }.status)
    // The expected output count is pinned, so any change to the set of executive outputs must
    // update it.
    assertEquals(9, cycle.executiveOutputs.size)
    assertTrue(cycle.executiveOutputs.all { it.objective.isNotBlank() && it.whyItMatters.isNotBlank() })
    // No evidence reference may be the bare placeholder "AVAILABLE".
    assertTrue(cycle.executiveOutputs.all { output ->
        output.evidenceReferences.none { reference -> reference == "AVAILABLE" }
    })
    // Every denial must have passed the dispatcher and policy with no external I/O. This also
    // holds when there are no denials.
    assertTrue(cycle.denials.all { it.dispatcherEntered && it.policyEvaluated && it.externalIoCount == 0 })
}
