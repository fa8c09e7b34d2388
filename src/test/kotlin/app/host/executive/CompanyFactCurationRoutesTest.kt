/*
 * Drives the company-facts curation routes through an in-process Ktor test application over a
 * fresh database per test. The curation helper builds the fact, executive and commercial
 * repositories, installs JSON content negotiation, and registers a fixed owner principal. It then
 * mounts the executive recommendation routes and hands the test client and commercial repository
 * to the test body. Each test registers facts, then marks them stale, contradicted or superseded,
 * and checks both the HTTP responses and the last commercial audit entry for the fact.
 */
package app.host.executive

import app.host.HostJson
import app.host.InjectedPrincipalKey
import app.host.commercial.CompanyRealityFinanceService
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/** Company fact curation beside the company-facts routes: each change is made in the caller's tenant and audited with its reason. */
class CompanyFactCurationRoutesTest {
    /**
     * An owner of tenant-a only, whose session expires an hour after construction, so it stays
     * valid for the length of a test.
     */
    private val human = AuthenticatedHuman("owner-1", "Owner", "test", listOf("tenant-a"), listOf(HumanRole.OWNER), Clock.System.now().plus(1.hours), true)

    /**
     * The finally block closes the database and deletes its directory even when the test body
     * throws.
     */
    private fun curation(test: suspend (HttpClient, CommercialRepository) -> Unit) {
        val directory = Files.createTempDirectory("company-fact-curation-routes")
        val database = Database.open(directory.resolve("app.db").toString())
        try {
            val facts = CompanyFactRepository(database)
            val executives = ExecutiveRepository(database)
            val commercial = CommercialRepository(database)
            testApplication {
                application {
                    install(ContentNegotiation) { json(HostJson) }
                    routing {
                        // The fixed principal is put under InjectedPrincipalKey before the routes
                        // are mounted, which is why every change below lands in tenant-a.
                        attributes.put(InjectedPrincipalKey, SecurityPrincipal(human))
                        executiveRecommendationRoutes(
                            ExecutiveRecommendationService(facts, executives, ExecutiveRecommendationRuntime(executives)),
                            ExecutiveOutputRetrievalService(executives), CompanyRealityFinanceService(facts, commercial),
                        ) { protectRoutes(null) }
                    }
                }
                test(client, commercial)
            }
        } finally {
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    private suspend fun HttpClient.postJson(path: String, body: String) =
        post("/api/company-facts$path") { contentType(ContentType.Application.Json); setBody(body) }

    /**
     * The body is built by string interpolation, so the claim must not contain quotes; a non-201
     * response fails with its body, and the returned id is read from factId in the reply.
     */
    private suspend fun HttpClient.register(claim: String): String {
        val registered = postJson("/register", """{"domain":"CASH","claim":"$claim","subject":"bank","sourceSystem":"bank-feed","evidence":"statement"}""")
        assertEquals(HttpStatusCode.Created, registered.status, registered.bodyAsText())
        return Json.parseToJsonElement(registered.bodyAsText()).jsonObject["factId"]!!.jsonPrimitive.content
    }

    @Test
    fun a_registered_fact_is_listed_and_marked_stale_with_its_reason_audited() = curation { client, commercial ->
        val factId = client.register("Cash is NZD 1000")
        assertTrue(factId in client.get("/api/company-facts").bodyAsText())
        // A reason that is only whitespace is rejected with 400.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/$factId/stale", """{"reason":" "}""").status)
        val stale = client.postJson("/$factId/stale", """{"reason":"September statement replaced"}""")
        assertEquals("STALE", Json.parseToJsonElement(stale.bodyAsText()).jsonObject["freshness"]!!.jsonPrimitive.content)
        // The audit line joins the action and the reason with a colon.
        assertEquals("FACT_MARKED_STALE:September statement replaced", commercial.loadCommercialAudit("tenant-a", "company-fact", factId).last())
        assertEquals(HttpStatusCode.NotFound, client.postJson("/fact-none/stale", """{"reason":"gone"}""").status)
    }

    @Test
    fun a_fact_is_contradicted_and_another_superseded_by_its_replacement() = curation { client, commercial ->
        val first = client.register("Cash is NZD 1000")
        val second = client.register("Cash is NZD 1200")
        val contradicted = client.postJson("/$first/contradicted", """{"evidence":["bank-letter"],"reason":"bank says otherwise"}""")
        assertTrue("bank-letter" in contradicted.bodyAsText(), contradicted.bodyAsText())
        // An unknown replacement id gives 400, not the 404 that an unknown fact id gives when
        // marking stale.
        assertEquals(HttpStatusCode.BadRequest, client.postJson("/$first/supersede", """{"replacementFactId":"fact-none"}""").status)
        val superseded = client.postJson("/$first/supersede", """{"replacementFactId":"$second"}""")
        assertEquals(second, Json.parseToJsonElement(superseded.bodyAsText()).jsonObject["supersededBy"]!!.jsonPrimitive.content)
        // Superseding records the replacement id in the reply and in the first fact's last audit
        // entry.
        assertEquals("FACT_SUPERSEDED:$second", commercial.loadCommercialAudit("tenant-a", "company-fact", first).last())
    }
}
