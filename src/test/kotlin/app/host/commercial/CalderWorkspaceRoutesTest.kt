/*
 * Drives the CALDER finance workspace end to end over HTTP. Each test calls calder, which opens a
 * file-backed Database in a fresh temporary directory and wires the repositories and services into
 * calderWorkspaceRoutes under /api/commercial. It then hands the test client and the database to
 * the test body. Tests post ledgers built by ledger, or raw finance CSV, and then read back the
 * workspace model, scenarios, board packs and baseline analysis. Later calls in a test therefore
 * depend on what earlier calls in the same test committed, and the database is read directly once
 * to count stored facts.
 */
package app.host.commercial

import app.host.HostJson
import app.host.InjectedPrincipalKey
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.pdfbox.pdmodel.PDDocument
import org.junit.jupiter.api.Test

/** CALDER's finance workspace through its routes, as the host installs them below `/api/commercial`. */
class CalderWorkspaceRoutesTest {
    /**
     * The signed-in owner for every request. Its only tenant, tenant-a, is the one whose facts the
     * first test counts, and it expires an hour after the test instance is created.
     */
    private val human = AuthenticatedHuman("owner-1", "Owner", "test", listOf("tenant-a"), listOf(HumanRole.OWNER), Clock.System.now().plus(1.hours), true)

    /**
     * Builds the JSON body that preview and commit share: six data rows over two periods, with
     * only October's recurring revenue cell supplied by the caller. Counting the header as row 1,
     * that cell sits on row 5, which is the row a refusal must name. Passing 95000 gives a valid
     * ledger, and passing 9O000, with a letter O in place of a zero, gives an amount that cannot
     * be parsed.
     */
    private fun ledger(octoberRevenue: String) = Json.encodeToString(
        CalderImportPreviewRequest.serializer(),
        CalderImportPreviewRequest(
            "ledger.csv",
            "Period,Account Code,Account Name,Classification,Amount,Currency\n" +
                "2026-09,200,Subscriptions,REVENUE_RECURRING,90000,NZD\n2026-09,410,Payroll,OPEX_PAYROLL,-100000,NZD\n" +
                "2026-09,090,Bank,CASH_BALANCE,500000,NZD\n2026-10,200,Subscriptions,REVENUE_RECURRING,$octoberRevenue,NZD\n" +
                "2026-10,410,Payroll,OPEX_PAYROLL,-100000,NZD\n2026-10,090,Bank,CASH_BALANCE,490000,NZD\n",
            "NZD",
        ),
    )

    /**
     * Each call gets its own directory and database, so tests share no state. Services are built
     * in dependency order: the two repositories, then the reality service over both, imports over
     * reality, and baseline over imports and reality. The same imports and baseline instances go
     * to both the portal service and the routes.
     */
    private fun calder(test: suspend (HttpClient, Database) -> Unit) {
        val directory = Files.createTempDirectory("calder-workspace-routes")
        val database = Database.open(directory.resolve("app.db").toString())
        try {
            val commercial = CommercialRepository(database)
            val facts = CompanyFactRepository(database)
            val reality = CompanyRealityFinanceService(facts, commercial)
            val imports = FinanceImportService(database, commercial, reality)
            val baseline = CalderBaselineAnalysisService(imports, reality)
            testApplication {
                application {
                    install(ContentNegotiation) { json(HostJson) }
                    routing {
                        route("/api/commercial") {
                            // The principal is stored in this route's attributes before
                            // protectRoutes is applied, so every workspace call runs as the owner
                            // above.
                            attributes.put(InjectedPrincipalKey, SecurityPrincipal(human))
                            protectRoutes(null)
                            calderWorkspaceRoutes(CalderPortalService(database, commercial, facts, reality, imports, baseline), imports, baseline)
                        }
                    }
                }
                // The test body runs inside testApplication, so its client talks to this
                // in-process application.
                test(client, database)
            }
        } finally {
            // The database is closed before the directory holding its file is deleted, and both
            // steps run even when the test fails.
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    /**
     * Prefixes the path with /api/commercial/calder, so path must begin with a slash.
     */
    private suspend fun HttpClient.postJson(path: String, body: String) =
        post("/api/commercial/calder$path") { contentType(ContentType.Application.Json); setBody(body) }

    @Test
    fun a_bad_amount_is_reported_and_refused_then_the_corrected_ledger_is_committed_as_facts() = calder { client, database ->
        val preview = client.postJson("/imports/preview", ledger("9O000"))
        // Preview answers 200 for the bad ledger and reports the invalid amount in its body, while
        // committing the same ledger is refused with 400 naming row 5.
        assertEquals(HttpStatusCode.OK, preview.status)
        assertTrue("invalid amount '9O000'" in preview.bodyAsText())
        val refused = client.postJson("/imports", ledger("9O000"))
        assertEquals(HttpStatusCode.BadRequest, refused.status)
        assertTrue("row 5" in refused.bodyAsText())

        // After the refusal, the corrected ledger commits with 201. The workspace then lists both
        // periods in order, and the six data rows become six stored facts for tenant-a.
        val committed = client.postJson("/imports", ledger("95000"))
        assertEquals(HttpStatusCode.Created, committed.status, committed.bodyAsText())
        val months = Json.parseToJsonElement(client.get("/api/commercial/calder/workspace").bodyAsText())
            .jsonObject["financialModel"]!!.jsonObject["monthlyPeriods"]!!.jsonArray
        assertEquals(listOf("2026-09", "2026-10"), months.map { it.jsonObject["period"]!!.jsonPrimitive.content })
        assertEquals(6, CompanyFactRepository(database).loadFacts("tenant-a").size)
    }

    @Test
    fun a_saved_context_is_the_model_a_scenario_projects() = calder { client, _ ->
        val context = """{"companyName":"Harbour","baseCurrency":"NZD","currentMonthPeriod":"2026-10","closingCash":500000,""" +
            """"recurringRevenue":90000,"services":0,"payroll":100000,"cloudTooling":0,"marketing":0,"generalAdmin":0,"directHostingCogs":0,"minimumRunwayMonths":12}"""
        // Before any context is saved there is no model to project, so a scenario gets 404.
        assertEquals(HttpStatusCode.NotFound, client.postJson("/scenarios", """{"name":"Hire","adjustments":{}}""").status)
        val saved = client.put("/api/commercial/calder/context") { contentType(ContentType.Application.Json); setBody(context) }
        assertTrue("SAVED_CONTEXT" in saved.bodyAsText(), saved.bodyAsText())
        // With payroll at 100,000 and recurring revenue at 90,000, the saved context burns 10,000
        // a month. Adding 10,000 of extra hiring makes the expected month-one net burn 20,000.
        val scenario = client.postJson("/scenarios", """{"name":"Hire","adjustments":{"extraHiringMonthly":10000}}""")
        assertEquals(HttpStatusCode.Created, scenario.status)
        assertEquals(20000.0, Json.parseToJsonElement(scenario.bodyAsText()).jsonObject["monthlyNetBurnMonth1"]!!.jsonPrimitive.content.toDouble())
    }

    @Test
    fun a_board_pack_reads_back_as_json_html_and_a_pdf_file() = calder { client, _ ->
        client.postJson("/imports", ledger("95000"))
        // The pack reads the ledger committed just above, and its HTML compares October against
        // September's recurring revenue of 90,000.00 NZD.
        val pack = client.postJson("/board-packs", """{"title":"October pack","periodMonth":"2026-10"}""")
        assertEquals(HttpStatusCode.Created, pack.status, pack.bodyAsText())
        val packId = Json.parseToJsonElement(pack.bodyAsText()).jsonObject["packId"]!!.jsonPrimitive.content
        assertTrue("October pack" in client.get("/api/commercial/calder/board-packs/$packId").bodyAsText())
        assertTrue("against 90,000.00 NZD in 2026-09" in client.get("/api/commercial/calder/board-packs/$packId/html").bodyAsText())
        // The PDF comes back as application/pdf with the pack id in the Content-Disposition file
        // name, and PDFBox must load it with at least one page. An unknown pack id gives 404.
        val pdf = client.get("/api/commercial/calder/board-packs/$packId/pdf")
        assertEquals(ContentType.Application.Pdf, pdf.contentType())
        assertTrue("$packId.pdf" in pdf.headers[HttpHeaders.ContentDisposition]!!)
        PDDocument.load(pdf.bodyAsBytes()).use { assertTrue(it.numberOfPages >= 1) }
        assertEquals(HttpStatusCode.NotFound, client.get("/api/commercial/calder/board-packs/calder-pack-none/pdf").status)
    }

    @Test
    fun a_finance_csv_is_imported_and_its_baseline_analysed() = calder { client, _ ->
        val csv = "record_type,date,period,account,category,description,amount,currency,source_ref\n" +
            "BALANCE,2026-10-31,2026-10,Bank,cash,Closing cash,300000.00,NZD,r1\n" +
            "TRANSACTION,2026-10-31,2026-10,Sales,revenue,October revenue,50000.00,NZD,r2\n" +
            "TRANSACTION,2026-10-31,2026-10,Hosting,direct-cost,Hosting,-10000.00,NZD,r3\n" +
            "TRANSACTION,2026-10-31,2026-10,Payroll,opex,Salaries,-70000.00,NZD,r4\n" +
            "TRANSACTION,bad-date,2026-10,Payroll,opex,Salaries,-1.00,NZD,r5\n"
        // The CSV is sent as the raw body, with the file name in the query string. Row r5 has
        // bad-date as its date, so four rows are imported and one is rejected.
        val imported = client.post("/api/commercial/calder/finance-imports?fileName=october.csv") { setBody(csv) }
        assertEquals(HttpStatusCode.Created, imported.status, imported.bodyAsText())
        val outcome = Json.parseToJsonElement(imported.bodyAsText()).jsonObject
        assertEquals(listOf("4", "1"), listOf(outcome["imported"]!!, outcome["rejected"]!!).map { it.jsonPrimitive.content })
        // Runway traced: revenue of 50,000, less hosting at 10,000 and salaries at 70,000, gives a
        // monthly burn of 30,000. Closing cash of 300,000 divided by 30,000 is 10.00 months, and
        // the rejected row adds nothing.
        val analysis = Json.parseToJsonElement(client.post("/api/commercial/calder/baseline").bodyAsText()).jsonObject
        assertEquals("10.00", analysis["runwayMonths"]!!.jsonObject["value"]!!.jsonPrimitive.content)
    }
}
