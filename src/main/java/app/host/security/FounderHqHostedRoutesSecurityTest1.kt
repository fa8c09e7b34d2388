package app.host.security

import app.host.engineering.AxiomReportDto
import app.host.engineering.AxiomRuntimeEngine
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.hostedPortalAuthRoutes
import app.host.hq.HqAccessAuthorizer
import app.host.hq.hqOrionRoutes
import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.shared.domain.HumanRole
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

private suspend fun ApplicationTestBuilder.founderHqAxiomBaseline(test: FounderHqHostedRoutesSecurityTest) {
        val dir = java.nio.file.Files.createTempDirectory("founder-hq-axiom-baseline")
        val db = Database.open("$dir/app.db")
        try {
            // Corporate tenant matching accepts several id forms and surrounding whitespace; blank
            // and null ids are rejected.
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("colter-internal"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("colter-hq"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("tenant-colter-hq"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("tnt-colter-limited"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("tnt-011d565e0eb01f95"))
            assertTrue(AxiomRuntimeEngine.isCorporateColterTenant("  colter-hq  "))
            assertFalse(AxiomRuntimeEngine.isCorporateColterTenant("example-tenant"))
            assertFalse(AxiomRuntimeEngine.isCorporateColterTenant(""))
            assertFalse(AxiomRuntimeEngine.isCorporateColterTenant(null))

            val audit = SecurityAuditService(db)
            val memberships = TenantMembershipRepository(db)
            val bootstrap = InitialOwnerBootstrap(memberships, audit) { test.now }
            FounderHqMembershipProvisioner(memberships, bootstrap) { test.now }.provision(
                FounderHqMembershipConfig(
                    "colter-hq", "Example HQ",
                    test.entraTenantId, test.founderObjectId,
                    "Founder",
                ),
            )
            // fixedTenant with an isolation guard allowing only colter-hq pins every resolved
            // request to that one tenant.
            val founderHqResolver = ProductionTenantResolver(
                memberships, TenantIsolationGuard(setOf("colter-hq")),
                fixedTenant = true,
            )
            // Hosted HQ access is resolved only through the founder membership provisioned above
            // for colter-hq.
            val hqAuthorizer = HqAccessAuthorizer.hosted(founderHqResolver, "colter-hq", audit, "sec-1.0")
            val rhys = RhysRevenueExecutiveService(db)
            val juno = JunoRelationshipExecutiveService(db, rhys)
            val orion = OrionIntelligenceExecutiveService(db, rhys, juno)
            val soren = SorenSecurityExecutiveService(db, SorenSecurityPlatformService())
            val axiom = AxiomTechnologyExecutiveService(db)
            // Only "founder-token" maps to an identity; it is an OWNER workforce human with the
            // founder object id, matching the provisioned membership.
            val founderIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf(
                    "founder-token" to test.workforceHuman(test.founderObjectId, listOf(HumanRole.OWNER), true)
                )
            )

            // Direct service call for colter-internal fixes the expected counts (22 components, 8
            // signals) before any route is exercised.
            val internalPayload = kotlinx.serialization.json.Json.parseToJsonElement(
                axiom.handleApi("colter-internal", "founder", false, "GET", "/workspace", "LIVE", null).second,
            ).jsonObject
            assertEquals(22, internalPayload.getValue("components").jsonArray.size)
            assertEquals(8, internalPayload.getValue("qualitySignals").jsonArray.size)

            application {
                // Same JSON settings as the host: defaults encoded, unknown keys ignored, and
                // "kind" as the polymorphic discriminator.
                install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }) }
                routing {
                    // The null arguments leave those optional auth dependencies unset; only the
                    // stub identity provider validates bearer tokens here.
                    hostedPortalAuthRoutes(
                        FounderHqAuthConfig(
                            test.entraTenantId,
                            "11111111-1111-1111-1111-111111111111",
                            "https://login.microsoftonline.com/${test.entraTenantId}",
                            "api://22222222-2222-2222-2222-222222222222/control.access",
                            "api://33333333-3333-3333-3333-333333333333/staff.access",
                        ),
                        null,
                        null,
                        null,
                        audit,
                        "sec-1.0",
                        founderIdp,
                    )
                    hqOrionRoutes({ orion }, hqAuthorizer, soren, axiom)
                }
            }

            val founderWorkspacePath = "/api/hq/axiom/workspace"
            val founderAuth = "Bearer founder-token"

            val wsResp = client.prepareGet(founderWorkspacePath) {
                header(HttpHeaders.Authorization, founderAuth)
            }.execute()
            assertEquals(HttpStatusCode.OK, wsResp.status)
            val wsJson = wsResp.bodyAsText()
            val ws = kotlinx.serialization.json.Json.parseToJsonElement(wsJson).jsonObject

            val components = ws.getValue("components").jsonArray
            // The routed HQ workspace returns the same 22 components as the direct colter-internal
            // call above, so both tenants see one corporate view.
            assertEquals(22, components.size)
            assertTrue(components.any { it.jsonObject["componentId"]?.jsonPrimitive?.content == "comp-services-host" })
            // Workspace components for the HQ tenant come from the shared catalogue; none may
            // carry a "colter-hq:" tenant-prefixed id.
            assertFalse(components.any { it.jsonObject["componentId"]?.jsonPrimitive?.content?.startsWith("colter-hq:") == true })

            val signals = ws.getValue("qualitySignals").jsonArray
            val expectedBaselineSignalDimensions = setOf(
                "BUILD_AND_CI", "TEST_QUALITY", "SCHEMA_PARITY", "ARCHITECTURE",
                "RELEASE_READINESS", "RUNTIME_RELIABILITY", "OBSERVABILITY", "SECURITY_REMEDIATION",
            )
            assertEquals(8, signals.size)
            assertEquals(expectedBaselineSignalDimensions, signals.map { it.jsonObject.getValue("dimension").jsonPrimitive.content }.toSet())

            val scorecardDimensions = ws.getValue("scorecard").jsonObject
                .getValue("dimensions").jsonArray
                .associate { it.jsonObject.getValue("dimension").jsonPrimitive.content to it.jsonObject }
            // The scorecard carries twelve dimensions: the eight baseline signal dimensions plus
            // the four checked below that have no signals.
            assertEquals(12, scorecardDimensions.size)
            // Each baseline dimension counts its one signal as healthy, yet freshness stays
            // UNKNOWN, so a healthy count alone must not lift freshness.
            expectedBaselineSignalDimensions.forEach { dimension ->
                val obj = scorecardDimensions.getValue(dimension)
                assertEquals(1, obj.getValue("healthySignals").jsonPrimitive.content.toInt(), "Expected 1 healthy signal for $dimension")
                assertEquals(0, obj.getValue("unknownSignals").jsonPrimitive.content.toInt(), "Expected 0 unknown signals for $dimension")
                assertEquals("UNKNOWN", obj.getValue("evidenceFreshness").jsonPrimitive.content, "Expected honest UNKNOWN freshness for $dimension")
            }
            // These four dimensions have no signals at all; both counts are zero and freshness is
            // still UNKNOWN rather than absent.
            listOf("PERFORMANCE", "TECHNICAL_DEBT", "DEVELOPER_THROUGHPUT", "AI_RUNTIME_GOVERNANCE").forEach { dimension ->
                val obj = scorecardDimensions.getValue(dimension)
                assertEquals(0, obj.getValue("healthySignals").jsonPrimitive.content.toInt(), "Expected 0 healthy signals for $dimension")
                assertEquals(0, obj.getValue("unknownSignals").jsonPrimitive.content.toInt(), "Expected 0 recorded signals for $dimension")
                assertEquals("UNKNOWN", obj.getValue("evidenceFreshness").jsonPrimitive.content, "Expected honest UNKNOWN freshness for $dimension")
            }

            val releaseState = ws.getValue("releaseState").jsonObject
            // Readiness reads READY while the platform health values below are all UNKNOWN, so the
            // two are checked independently.
            assertEquals("READY", releaseState.getValue("readinessVerdict").jsonPrimitive.content)

            val platformHealth = ws.getValue("platformHealth").jsonObject
            // platformHealth must have at least one entry, so the loop that follows cannot pass on
            // an empty object.
            assertTrue(platformHealth.isNotEmpty())
            platformHealth.entries.forEach { (key, value) ->
                assertEquals("UNKNOWN", value.jsonPrimitive.content, "Expected honest UNKNOWN for $key")
            }
            val eclTech = ws.getValue("eclTechnicalPosture").jsonObject
            assertEquals("UNKNOWN", eclTech.getValue("eclPortalReadiness").jsonPrimitive.content)

            // The service listing for colter-internal still agrees with the counts seen through
            // the route.
            assertEquals(22, axiom.listComponents("colter-internal", "LIVE").size)

            assertEquals(8, axiom.listQualitySignals("colter-internal", "LIVE").size)
            // The stored BUILD_INTEGRITY rows for colter-hq are wiped and replaced by a single
            // legacy-dimension row, so the refreshed workspace must still report exactly the eight
            // baseline dimensions rather than the stored row.
            db.withConnection { c ->
                c.prepareStatement("DELETE FROM axiom_quality_signal WHERE tenant_id = 'colter-hq'").use { it.executeUpdate() }
            }
            axiom.recordQualitySignal(
                AxiomReportDto().apply {
                    evidenceRefs = listOf("ev-legacy"); signalId = "sig-build-integrity"; tenantId = "colter-hq"; dataClassification = "LIVE"
                    dimension = "BUILD_INTEGRITY"; componentId = "comp-services-host"; status = "HEALTHY"; summary = "Legacy signal row"
                    meta = test.now.toString()
                },
            )
            val refreshedWorkspace = kotlinx.serialization.json.Json.parseToJsonElement(
                axiom.handleApi("colter-hq", "founder", false, "GET", "/workspace", "LIVE", null).second,
            ).jsonObject
            val refreshedSignals = refreshedWorkspace.getValue("qualitySignals").jsonArray
            // Eight signals, not one, even though only the BUILD_INTEGRITY row remains stored for
            // colter-hq, and the dimension set still matches the baseline.
            assertEquals(8, refreshedSignals.size)
            assertEquals(expectedBaselineSignalDimensions, refreshedSignals.map { it.jsonObject.getValue("dimension").jsonPrimitive.content }.toSet())
        } finally {
            db.close()
            dir.toFile().deleteRecursively()
        }
}
