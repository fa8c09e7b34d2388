/*
 * Runs the executive recommendation routes against a real database in a temporary directory. The
 * first test posts company facts over HTTP and then posts recommendations of two kinds. Subtotal
 * requests must return the fact amounts as deterministic results. Pre-written answers are accepted
 * only when their claims match a stored fact. It then reads a stored output back, after its fact
 * turns stale and under another tenant. The second test calls the service directly, then executes
 * the work item with a model factory that throws, so completion must happen without any model.
 * Each test opens its own database and removes it in `finally`.
 */
package app.host.executive

import app.host.InjectedPrincipalKey
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.shared.contracts.http.ExecutiveRecommendationRequestDto
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import app.shared.domain.Id
import app.shared.domain.WorkItemStatus
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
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
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import org.junit.jupiter.api.Test

/** The recommendation routes as the host installs them: facts in, recommendation validated and stored, output read back. */
class ExecutiveRecommendationRoutesTest {
    /**
     * The caller belongs to `tenant-a` only, which is why a read with `tenantId=tenant-b` must be
     * refused. Its expiry is set one hour after construction, so it stays valid for the run.
     */
    private val human = AuthenticatedHuman(
        "user-1", "User One", "test", listOf("tenant-a"), listOf(HumanRole.OWNER), Clock.System.now().plus(1.hours), true,
    )

    /**
     * The amount appears both in the claim text and in `amount`. For example, `fact("oct", 1500)`
     * claims "Cash at bank is NZD 1500", the exact text the later answer must repeat.
     */
    private fun fact(id: String, amount: Long, source: String = "bank-$id") =
        """{"factId":"$id","domain":"CASH","claim":"Cash at bank is NZD $amount","source":"$source","amount":$amount,"currency":"NZD"}"""

    /**
     * Builds a request with one evidence id and one `INPUT_SUBTOTAL` calculation whose `cash`
     * input is bound to that fact. Its result is asserted as the fact amount with two decimals.
     */
    private fun subtotal(work: String, fact: String) =
        """{"workItemId":"$work","executiveId":"orion","question":"How much cash?","evidenceIds":["$fact"],""" +
            """"calculations":[{"userDescription":"cash_total","method":"INPUT_SUBTOTAL","inputBindings":{"cash":"$fact"}}]}"""

    @Test
    fun facts_in_two_inputs_give_two_validated_results_a_rejected_answer_gives_reasons_and_outputs_read_back() {
        val directory = Files.createTempDirectory("executive-recommendation-routes")
        val database = Database.open(directory.resolve("app.db").toString())
        // The `finally` block closes and deletes the database even when an assertion fails.
        try {
            // One repository is shared by the runtime, the recommendation service and the
            // retrieval service, so outputs stored by a post are visible to later reads.
            val executives = ExecutiveRepository(database)
            val runtime = ExecutiveRecommendationRuntime(executives)
            val service = ExecutiveRecommendationService(CompanyFactRepository(database), executives, runtime)
            testApplication {
                application {
                    install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
                    routing {
                        // The principal is put on the routing attributes before the routes are
                        // installed, so every request runs as `human` without a sign-in step.
                        attributes.put(InjectedPrincipalKey, SecurityPrincipal(human))
                        executiveRecommendationRoutes(service, ExecutiveOutputRetrievalService(executives)) { protectRoutes(null) }
                    }
                }
                suspend fun post(path: String, body: String) = client.post(path) { contentType(ContentType.Application.Json); setBody(body) }
                // `single()` fails unless exactly one calculation came back, so this both reads
                // the result and checks the count.
                fun JsonObject.result() = this["validation"]!!.jsonObject["calculations"]!!.jsonArray.single().jsonObject["deterministicResult"]!!.jsonPrimitive.content

                assertEquals(HttpStatusCode.Created, post("/api/company-facts", fact("sep", 1000)).status)
                assertEquals(HttpStatusCode.Created, post("/api/company-facts", fact("oct", 1500)).status)
                // Re-posting an existing fact id is refused with 409, not overwritten.
                assertEquals(HttpStatusCode.Conflict, post("/api/company-facts", fact("oct", 1500)).status)

                val first = post("/api/executive-recommendations", subtotal("w-sep", "sep"))
                val second = post("/api/executive-recommendations", subtotal("w-oct", "oct"))
                // A prepared decision is validated and stored, then waits for the Founder's review of the output.
                assertEquals(HttpStatusCode.Accepted, first.status, first.bodyAsText())
                // `sep` was stored with amount 1000, and the subtotal returns it formatted as
                // "1000.00".
                assertEquals("1000.00", Json.parseToJsonElement(first.bodyAsText()).jsonObject.result())
                assertEquals("1500.00", Json.parseToJsonElement(second.bodyAsText()).jsonObject.result())

                // The answer is built as a JSON object and then turned into text, because the
                // request's `answer` field carries the claims as a string.
                val answer = Json.encodeToString(
                    JsonObject.serializer(),
                    Json.parseToJsonElement(
                        """{"claims":[{"id":"c1","classification":"VERIFIED_FACT","text":"Cash at bank is NZD 1500","evidenceIds":["oct"]}]}""",
                    ).jsonObject,
                )
                // `String.serializer()` quotes and escapes the answer JSON so it nests as a string
                // value. A request that carries an answer is expected to return 201, while
                // subtotal requests return 202.
                val passed = post("/api/executive-recommendations", """{"workItemId":"w-ok","executiveId":"orion","question":"Cash?","answer":${Json.encodeToString(String.serializer(), answer)}}""")
                assertEquals(HttpStatusCode.Created, passed.status, passed.bodyAsText())
                // Only the amount in the claim text changes and the evidence id stays `oct`, so
                // the refusal must come from comparing the text with the stored fact.
                val forged = answer.replace("NZD 1500", "NZD 9000")
                val refused = post("/api/executive-recommendations", """{"workItemId":"w-bad","executiveId":"orion","question":"Cash?","answer":${Json.encodeToString(String.serializer(), forged)}}""")
                assertEquals(HttpStatusCode.UnprocessableEntity, refused.status)
                assertTrue("UNSUPPORTED_FACT_CLAIM" in refused.bodyAsText())
                assertFalse("NZD 9000" in refused.bodyAsText(), "A refused answer's words never come back")

                val stored = Json.parseToJsonElement(client.get("/api/executive-recommendations/w-ok").bodyAsText()).jsonObject
                assertEquals("AVAILABLE", stored["availability"]!!.jsonPrimitive.content)
                assertEquals("Cash at bank is NZD 1500", stored["verifiedFindings"]!!.jsonArray.single().jsonPrimitive.content)
                // The fact going stale downgrades the stored output at read time.
                client.put("/api/company-facts/oct") {
                    contentType(ContentType.Application.Json)
                    // The fact JSON has a single closing brace, at its end, so this replacement
                    // appends `"freshness":"STALE"` as a last field.
                    setBody(fact("oct", 1500).replace("}", ""","freshness":"STALE"}"""))
                }
                val downgraded = Json.parseToJsonElement(client.get("/api/executive-recommendations/w-ok").bodyAsText()).jsonObject
                assertEquals("PARTIAL", downgraded["availability"]!!.jsonPrimitive.content)
                // `tenant-b` is not among the caller's tenants, so the read is forbidden even
                // though the work item exists.
                assertEquals(HttpStatusCode.Forbidden, client.get("/api/executive-recommendations/w-ok?tenantId=tenant-b").status)
            }
        } finally {
            database.close()
            // `deleteRecursively` is needed because the directory holds the database file and is
            // not empty.
            directory.toFile().deleteRecursively()
        }
    }

    /**
     * The answer is supplied up front, so executing the item has nothing left to generate.
     */
    @Test
    fun an_answered_recommendation_completes_its_item_so_executing_it_asks_no_model() {
        val directory = Files.createTempDirectory("executive-recommendation-execute")
        val database = Database.open(directory.resolve("app.db").toString())
        try {
            val executives = ExecutiveRepository(database)
            ExecutiveRecommendationService(CompanyFactRepository(database), executives, ExecutiveRecommendationRuntime(executives))
                .recommend("tenant-a", ExecutiveRecommendationRequestDto("w-1", "orion", "Cash?", answer = "Cash looks fine."))
            // The model factory raises an error if it is ever invoked, so this line passing shows
            // execution never asked for a model.
            WorkItemExecutorService(ExecutionStateService(executives), executives, modelAdapterFactory = { error("no model may be asked") })
                .execute(Id("w-1"), "tenant-a", "user-1")
            // `?.status` gives null for a missing item, which also fails this comparison.
            assertEquals(WorkItemStatus.COMPLETED, executives.loadWorkItem(Id("w-1"))?.status)
        } finally {
            database.close()
            directory.toFile().deleteRecursively()
        }
    }
}
