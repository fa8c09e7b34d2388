/*
 * Drives the /api/institution routes in an in-process Ktor test application, signed in as an owner
 * and backed by one InstitutionRepository on the fixture's database. institution() builds that
 * application and then runs the test body. input() serialises a compile request around a genome.
 * The first test compiles an objective into cells, kills one cell and rebases another, then checks
 * that a drifted objective is refused and leaves the cells untouched. The second test checks which
 * genome a compile uses once one is stored.
 */
package app.host.institution

import app.host.InjectedPrincipalKey
import app.host.commercial.CommercialTestFixture
import app.host.hq.HqAccessAuthorizer
import app.host.persistence.InstitutionRepository
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.AuthorityEnvelope
import app.shared.domain.CompanyGenome
import app.shared.domain.HumanRole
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
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** Mission cells through `/api/institution`, as the host's owner. */
class InstitutionRoutesTest {
    /**
     * JUnit creates a new instance of the class for each test by default, so each test gets its
     * own fixture and repository, and cleanup closes the fixture afterwards.
     */
    private val fixture = CommercialTestFixture("colter-institution-routes")
    /**
     * The compiler, the genome service and the cell runtime all receive this one repository, so
     * the cells a compile writes are the ones /cells, kill and rebase later read.
     */
    private val repo = InstitutionRepository(fixture.db)

    @AfterEach fun cleanup() = fixture.close()

    /**
     * Its objective field equals the objective the first test compiles. The second test copies it
     * with version = 42 to send a genome that differs from the stored one.
     */
    private val genome = CompanyGenome(
        "colter-genome", 1, "colter", "acquire the first independent CALDER design partner",
        "ACQUIRE_FIRST_INDEPENDENT_CALDER_DESIGN_PARTNER", emptyList(), emptyList(), emptyList(), "ConstitutionalKernel",
        emptyList(), emptyList(), listOf("colter", "calder", "orion"), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
        listOf("NZ"), emptyList(), "BOOTSTRAP", emptyList(), Clock.System.now(), "t",
    )

    /**
     * Only the objective and, optionally, the genome vary between requests, so a refusal can be
     * tied to one of them alone.
     */
    private fun input(objective: String, genome: CompanyGenome = this.genome) = Json.encodeToString(
        CompanyCompiler.CompileInput(
            "obj-1", objective, genome, emptyMap(), emptyList(), listOf("no authorised outreach channel"),
            AuthorityEnvelope(0.0, 0.0, 0, 10, 600_000, listOf("NZ"), listOf("public-web"), listOf("research")),
        ),
    )

    /**
     * Defaults are encoded and unknown keys ignored, so bodies may carry fields the tests never
     * read.
     */
    private fun institution(test: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application {
            install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
            routing {
                // The principal is stored before protectRoutes is applied. The protected routes
                // then act as user-1, the OWNER id that the kill result names.
                attributes.put(
                    InjectedPrincipalKey,
                    SecurityPrincipal(AuthenticatedHuman("user-1", "User One", "test", listOf("local"), listOf(HumanRole.OWNER), Clock.System.now().plus(1.hours), true)),
                )
                route("/api/institution") {
                    protectRoutes(null)
                    institutionRoutes(HqAccessAuthorizer.local(), CompanyCompiler(repo, MissionFidelityGate()), GenomeService(repo), MissionCellRuntime(repo))
                }
            }
        }
        test()
    }

    @Test
    fun an_objective_compiles_into_cells_one_is_killed_another_rebased_and_a_drifted_objective_is_refused() = institution {
        suspend fun post(path: String, body: String) =
            client.post("/api/institution$path") { contentType(ContentType.Application.Json); setBody(body) }

        // A matching objective is accepted with 201, and exactly four cells must follow.
        assertEquals(HttpStatusCode.Created, post("/compilations", input("ACQUIRE_FIRST_INDEPENDENT_CALDER_DESIGN_PARTNER")).status)
        val cells = Json.parseToJsonElement(client.get("/api/institution/cells").bodyAsText()).jsonArray
        assertEquals(4, cells.size)
        // Takes the first two cell ids in the order /cells returns them; only these two are acted
        // on.
        val (first, second) = cells.map { it.jsonObject["missionCellId"]!!.jsonPrimitive.content }
        val killed = Json.parseToJsonElement(post("/cells/$first/kill", """{"reason":"no lawful channel"}""").bodyAsText()).jsonObject
        assertEquals("KILLED", killed["status"]!!.jsonPrimitive.content)
        // The result text joins the status, the acting user's id and the given reason.
        assertEquals("KILLED by user-1: no lawful channel", killed["result"]!!.jsonPrimitive.content)
        // Once a cell is killed, any rebase of it is refused with 409.
        assertEquals(HttpStatusCode.Conflict, post("/cells/$first/rebase", """{"canonicalChange":"x","hypothesisHolds":true,"nextAction":"go"}""").status)
        val rebased = post("/cells/$second/rebase", """{"canonicalChange":"nz-uema-current=true merged","hypothesisHolds":true,"nextAction":"continue"}""")
        // A rebase of a live cell echoes its canonicalChange in the response.
        assertTrue(rebased.bodyAsText().contains("REBASE onto canonical main: nz-uema-current=true merged"))
        // Neither the kill nor the rebase writes a genealogy entry.
        assertEquals("[]", client.get("/api/institution/genealogy").bodyAsText())

        val drifted = post("/compilations", input("BUILD_MOBILE_HQ"))
        assertEquals(HttpStatusCode.BadRequest, drifted.status)
        assertTrue(drifted.bodyAsText().contains("mission drift"))
        // The refused compile wrote no cells: the count is still the four from the first compile.
        assertEquals(4, Json.parseToJsonElement(client.get("/api/institution/cells").bodyAsText()).jsonArray.size)
    }

    @Test
    fun a_compile_works_from_the_stored_genome_once_one_exists() = institution {
        suspend fun compile(body: String) =
            client.post("/api/institution/compilations") { contentType(ContentType.Application.Json); setBody(body) }
        val version42 = input("ACQUIRE_FIRST_INDEPENDENT_CALDER_DESIGN_PARTNER", genome.copy(version = 42))
        // With no genome stored, a body's genome other than version 1 is refused.
        assertEquals(HttpStatusCode.BadRequest, compile(version42).status)
        assertEquals(HttpStatusCode.Created, compile(input("ACQUIRE_FIRST_INDEPENDENT_CALDER_DESIGN_PARTNER")).status)
        // The version-42 body that was refused before is now accepted. Every returned cell carries
        // genomeVersion 1, so the stored genome wins over the one in the body.
        val cells = Json.parseToJsonElement(compile(version42).bodyAsText()).jsonArray
        assertEquals(setOf(1), cells.map { it.jsonObject["genomeVersion"]!!.jsonPrimitive.int }.toSet())
    }
}
