/*
 * Runs the operations-home HTTP routes end to end in a Ktor test application, backed by a fresh
 * on-disk database in a temporary directory. Each test instance builds real repositories and
 * services over that database. boot then installs JSON negotiation, a stub human authentication,
 * error handling, disabled rate limiting and the routes. Tests send requests through the client,
 * and some then read service state directly, such as engaged kill switches, incident counts and
 * current releases. Three principals differ by role and by whether a step-up time is set, and that
 * difference decides the outcome of the containment calls.
 */
package app.host.ops

import app.host.backup.BackupService
import app.host.commercial.ModelEconomicsService
import app.host.conversation.RealtimeBroadcaster
import app.host.governance.KillSwitchRegistry
import app.host.governance.StorageGovernanceService
import app.host.module.ConnectionService
import app.host.module.auth.ConnectorAuthRegistry
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorRegistry
import app.host.module.controlplane.LocalDevCloudSecretStore
import app.host.module.controlplane.LocalDevControlPlaneClient
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.OAuthAttemptRepository
import app.host.persistence.ProviderRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.security.AuthenticationFailure
import app.host.security.AuthenticationFailureReason
import app.host.security.DefaultKeychainStore
import app.host.security.DenialOfWalletService
import app.host.security.RealHumanAuthService
import app.host.security.SecurityAuditService
import app.host.security.registerRealHumanAuth
import app.host.session.ApprovalService
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import app.shared.domain.KillSwitch
import app.shared.domain.StepUpAttestation
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.auth.Authentication
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import java.io.File
import java.nio.file.Files
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/**
 * HTTP-edge tests for the operations-home routes and the step-up gate on containment.
 */
class OpsRoutesTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * directory and database file, which tearDown closes and deletes.
     */
    private val tempDir = Files.createTempDirectory("colter-ops-routes")
    private val db = Database.open("${tempDir}/app.db")
    private val broadcaster = RealtimeBroadcaster()
    private val approvalService = ApprovalService(ApprovalRequestRepository(db), broadcaster)
    private val killSwitchRegistry = KillSwitchRegistry(KillSwitchRepository(db))
    internal val audit = SecurityAuditService { db.withConnection { it } }
    /**
     * No tenant has a hard cap here, so every tenant falls back to the default DoWConfig.
     */
    private val denialOfWallet = DenialOfWalletService(
        tenantHardCaps = emptyMap(), defaultConfig = DenialOfWalletService.DoWConfig(),
    )
    private val keychain = DefaultKeychainStore()
    /**
     * The same keychain is passed to the secret store, the provider auth service and the
     * connection service. Two separate ConnectorAuthRegistry instances are built, one for the
     * connection service and one for the provider auth service.
     */
    private val connectionService = ConnectionService(
        ConnectionRepository(db), keychain, LocalDevCloudSecretStore(keychain),
        LocalDevControlPlaneClient(), ConnectorAuthRegistry(), ProviderAuthService(OAuthAttemptRepository(db), keychain, ConnectorAuthRegistry()),
    )
    private val connectorRegistry = ConnectorRegistry()
    private val providerRepository = ProviderRepository(db)
    private val modelAssignmentRepository = ModelAssignmentRepository(db)
    private val modelRegistry = ModelRegistry(
        providerRepository, modelAssignmentRepository, ModelProviderFactory(keychain), broadcaster,
    )
    private val executiveRepo = ExecutiveRepository(db)
    /**
     * The data directory is the temp directory itself, and its attachments subdirectory is created
     * before its path is handed to storage governance and backup below.
     */
    private val dataDir = tempDir.toFile().also { File(it, "attachments").mkdirs() }
    /**
     * Storage governance and backup receive the same database path the database was opened with,
     * so both refer to the live test database file.
     */
    private val backupService = BackupService(
        db = db, storageGovernanceService = StorageGovernanceService(
            db, AttachmentRepository(db), providerRepository, dataDir.absolutePath,
            File(dataDir, "attachments").absolutePath, "${tempDir}/app.db",
        ),
        dataDir = dataDir.absolutePath, dbPath = "${tempDir}/app.db",
        attachmentDir = File(dataDir, "attachments").absolutePath,
    )
    internal val notificationService = NotificationService(OpsNotificationRepository(db))
    internal val supportService = SupportService(OpsSupportRepository(db))
    /**
     * The incident service shares killSwitchRegistry with the tests, which lets the containment
     * test check the engaged switch directly on the registry.
     */
    internal val incidentService = IncidentService(OpsIncidentRepository(db), killSwitchRegistry, notificationService)
    /**
     * Kept as a field so the same repository backs the query service, the route dependencies and
     * the rows the rollback test inserts directly.
     */
    private val releases = OpsReleaseRepository(db)
    internal val queryService = OperationsQueryService(
        releases, backupService, ModelEconomicsService(CommercialLedgerRepository(db)),
        denialOfWallet, audit,
    )
    /**
     * The health service gets its own notification, incident and component-check repository
     * objects, all over the same database as the services above.
     */
    internal val healthService = OperationalHealthService(
        db, modelRegistry, connectionService, connectorRegistry, approvalService, killSwitchRegistry,
        denialOfWallet, audit, backupService, executiveRepo, OpsNotificationRepository(db), OpsIncidentRepository(db),
        OpsComponentCheckRepository(db),
    )

    /**
     * Captured once per instance. Step-up times are set to exactly this instant, and sessions
     * expire 3_600_000 ms, or one hour, after it.
     */
    private val now = Clock.System.now()
    private val ownerSteppedUp = human("owner-1", listOf("colter-hq"), HumanRole.OWNER, hasStepUp = true)
    /**
     * Same OWNER role as ownerSteppedUp but with a null stepUpAuthAt, so the two differ only in
     * step-up.
     */
    private val ownerNoStepUp = human("owner-2", listOf("colter-hq"), HumanRole.OWNER, hasStepUp = false)
    /**
     * This principal has a step-up time, so a refusal of its containment call comes from its
     * ADVISOR_VIEWER role and not from a missing step-up.
     */
    private val viewer = human("viewer-1", listOf("colter-hq"), HumanRole.ADVISOR_VIEWER, hasStepUp = true)

    /**
     * Builds a principal whose display name equals its id and who always has MFA verified. Only
     * the role, the tenant list and the presence of a step-up time vary between callers.
     */
    private fun human(
        id: String, tenants: List<String>, role: HumanRole, hasStepUp: Boolean,
    ): AuthenticatedHuman = AuthenticatedHuman(
        userId = id, displayName = id, identityProvider = "stub-idp", tenantMemberships = tenants,
        roleMemberships = listOf(role), sessionExpiresAt = Instant.fromEpochMilliseconds(now.toEpochMilliseconds() + 3_600_000),
        mfaVerified = true, stepUpAuthAt = if (hasStepUp) now else null,
    )

    /**
     * The database is closed before its directory is deleted, so the file is no longer held open
     * when it is removed.
     */
    @AfterEach fun tearDown() {
        db.close()
        tempDir.toFile().deleteRecursively()
    }

    /**
     * Starts a fresh test application for each call, configured for the given principal, and runs
     * the block against that application's client.
     */
    private fun boot(principal: AuthenticatedHuman?, block: suspend (HttpClient) -> Unit) =
        testApplication {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            install(Authentication) {
                // With a principal, validate ignores the token and always returns that principal,
                // and applyStepUp hands the principal back unchanged.
                if (principal != null) {
                    registerRealHumanAuth(object : RealHumanAuthService {
                        override fun validate(accessToken: String): AuthenticatedHuman = principal
                        override fun applyStepUp(p: AuthenticatedHuman, attestation: StepUpAttestation): AuthenticatedHuman = p
                    })
                } else {
                    // Without a principal, every token is rejected with AuthenticationFailure,
                    // which the unauthenticated test expects to surface as 401.
                    registerRealHumanAuth(object : RealHumanAuthService {
                        override fun validate(accessToken: String) = throw AuthenticationFailure(AuthenticationFailureReason.UNSUPPORTED_TOKEN_FORMAT)
                        override fun applyStepUp(p: AuthenticatedHuman, attestation: StepUpAttestation) = p
                    })
                }
            }
            app.host.api.installErrorHandling()
            // Rate limiting is installed with enabled = false, so repeated calls within one test,
            // such as the endpoint loop, are not throttled.
            app.host.api.configureRateLimiting(app.host.api.RateLimitDefaults(enabled = false))
            routing {
                operationsHomeRoutes(
                    OperationsHomeDeps(healthService, queryService, incidentService, notificationService, supportService, audit, releases),
                )
            }
            // The block runs inside testApplication, so every request goes through the plugins and
            // routes configured above.
            block(client)
        }

    /**
     * Only checks that three field names appear in the raw body text; their values are not
     * inspected.
     */
    @Test fun operations_home_aggregates_material_state() = boot(ownerSteppedUp) { client ->
            val response = client.get("/api/hq/operations").body<String>()
            assertTrue("\"modelUnitEconomics\"" in response)
            assertTrue("\"releaseState\"" in response)
            assertTrue("\"backupSchedule\"" in response)
    }

    @Test fun unauthenticated_operations_read_is_unauthorized() = boot(null) { client ->
            val response = client.get("/api/hq/operations")
            assertEquals(HttpStatusCode.Unauthorized, response.status)
    }

    @Test fun notification_raise_then_acknowledge_round_trips() = boot(ownerSteppedUp) { client ->
            val raise = client.post("/api/hq/operations/notifications") {
                contentType(ContentType.Application.Json)
                setBody("""{"severity":"WARNING","component":"CONNECTORS","message":"latency high"}""")
            }
            assertEquals(HttpStatusCode.OK, raise.status)
            // The non-null assertion makes the test fail at this point if the raise response has
            // no notificationId.
            val id = Json.Default.parseToJsonElement(raise.body<String>()).jsonObject["notificationId"]!!.jsonPrimitive.content
            val ack = client.post("/api/hq/operations/notifications/ack") {
                contentType(ContentType.Application.Json)
                setBody("""{"notificationId":"$id"}""")
            }
            assertEquals(HttpStatusCode.NoContent, ack.status)
    }

    // ── The step-up gate on containment ───────

    @Test fun containment_requires_governance_authority_and_step_up() = boot(viewer) { client ->
            val containAttempt = client.post("/api/hq/operations/incidents/contain") {
                contentType(ContentType.Application.Json)
                setBody("""{"incidentId":"inc-1","killSwitch":"CONNECTOR_BRIDGE_DISABLE","reason":"stop"}""")
            }
            // No incident with id inc-1 exists in this database, yet the asserted status is
            // Forbidden rather than NotFound.
            assertEquals(HttpStatusCode.Forbidden, containAttempt.status)
    }

    /**
     * Opening the incident needs no step-up, since the incidentId is read from the response; only
     * the containment call that follows is expected to be refused.
     */
    @Test fun containment_requires_fresh_step_up_even_for_owner() = boot(ownerNoStepUp) { client ->
            val response = client.post("/api/hq/operations/incidents") {
                contentType(ContentType.Application.Json)
                setBody("""{"severity":"WARNING","title":"flaky connector","affectedComponents":["CONNECTORS"]}""")
            }
            val incidentId = Json.Default.parseToJsonElement(response.body<String>())
                .jsonObject["incidentId"]!!.jsonPrimitive.content
            val contain = client.post("/api/hq/operations/incidents/contain") {
                contentType(ContentType.Application.Json)
                setBody("""{"incidentId":"$incidentId","killSwitch":"CONNECTOR_BRIDGE_DISABLE","reason":"stop"}""")
            }
            // This principal differs from the one in the next test only by its missing step-up
            // time, yet the same kind of containment call gets 403 instead of 200.
            assertEquals(HttpStatusCode.Forbidden, contain.status, "  fresh-step-up refusal")
    }

    @Test fun owner_with_step_up_can_contain_incident() = boot(ownerSteppedUp) { client ->
            val response = client.post("/api/hq/operations/incidents") {
                contentType(ContentType.Application.Json)
                setBody("""{"severity":"CRITICAL","title":"runaway","affectedComponents":["MODEL_PROVIDERS"]}""")
            }
            val incidentId = Json.Default.parseToJsonElement(response.body<String>())
                .jsonObject["incidentId"]!!.jsonPrimitive.content

            val contain = client.post("/api/hq/operations/incidents/contain") {
                contentType(ContentType.Application.Json)
                setBody("""{"incidentId":"$incidentId","killSwitch":"MODEL_PROVIDER_DISABLE","reason":"stop"}""")
            }
            assertEquals(HttpStatusCode.OK, contain.status, "owner with fresh step-up may contain (§28)")
            // Containment with MODEL_PROVIDER_DISABLE must leave that switch engaged in the shared
            // registry, not just return 200.
            assertTrue(killSwitchRegistry.isEngaged(KillSwitch.MODEL_PROVIDER_DISABLE))
    }

    /**
     * Each of the four read endpoints must return 200, and the failure message names the path and
     * the status it actually got.
     */
    @Test fun releases_backup_cost_security_endpoints_return() = boot(ownerSteppedUp) { client ->
            for (path in listOf(
                "/api/hq/operations/releases",
                "/api/hq/operations/backups",
                "/api/hq/operations/cost-governance",
                "/api/hq/operations/security",
            )) {
                val r = client.get(path)
                assertEquals(HttpStatusCode.OK, r.status, "$path returned ${r.status}")
            }
    }

    /**
     * Runs as the owner without step-up, so resolving an incident is shown to need no step-up,
     * unlike containment.
     */
    @Test fun incident_resolved_with_evidence_and_unknown_incident_refused() = boot(ownerNoStepUp) { client ->
            val opened = client.post("/api/hq/operations/incidents") {
                contentType(ContentType.Application.Json)
                // No affectedComponents field is sent, and opening still yields an incidentId.
                setBody("""{"severity":"CRITICAL","title":"runaway"}""")
            }
            val incidentId = Json.Default.parseToJsonElement(opened.body<String>()).jsonObject["incidentId"]!!.jsonPrimitive.content
            val resolve = client.post("/api/hq/operations/incidents/resolve") {
                contentType(ContentType.Application.Json)
                setBody("""{"incidentId":"$incidentId","remediation":"provider restarted","evidence":"probe green"}""")
            }
            // A signed-in human may close a Critical incident; it leaves the critical count.
            assertEquals(HttpStatusCode.OK, resolve.status)
            // One CRITICAL incident was opened and then resolved, so the critical count for the
            // tenant drops back to 0.
            assertEquals(0, incidentService.incidents("colter-hq").critical)
            val unknown = client.post("/api/hq/operations/incidents/resolve") {
                contentType(ContentType.Application.Json)
                setBody("""{"incidentId":"no-such-incident","remediation":"x","evidence":"y"}""")
            }
            // An incident id that was never created gets 404 from resolve.
            assertEquals(HttpStatusCode.NotFound, unknown.status)
    }

    @Test fun support_item_moves_forward_only() = boot(ownerSteppedUp) { client ->
            val id = supportService.create(CreateSupportRequest("colter-hq", SupportSource.OPERATOR, "GENERAL", "login slow"))
            // Local helper that posts a transition to the given state and returns only the
            // response status.
            suspend fun move(state: String) = client.post("/api/hq/operations/support/transition") {
                contentType(ContentType.Application.Json)
                setBody("""{"supportItemId":"$id","state":"$state","resolution":"cache cleared"}""")
            }.status
            assertEquals(HttpStatusCode.OK, move("TRIAGED"))
            assertEquals(HttpStatusCode.OK, move("RESOLVED"))
            // Moving from RESOLVED back to TRIAGED must get 409, while the two forward moves
            // before it got 200.
            assertEquals(HttpStatusCode.Conflict, move("TRIAGED"), "an item never moves back")
    }

    @Test fun release_marked_rolled_back_leaves_the_one_it_undoes_in_force() = boot(ownerSteppedUp) { client ->
            val at = Clock.System.now()
            // r1 is deployed 10_000 ms, or ten seconds, before r2, and both start as DEPLOYED and
            // HEALTHY.
            releases.insert(OpsReleaseRow("r1", "host", "0.1.0", "sha1", "", "", "ci", "DEPLOYED", "HEALTHY", Instant.fromEpochMilliseconds(at.toEpochMilliseconds() - 10_000), null, ""))
            releases.insert(OpsReleaseRow("r2", "host", "0.1.1", "sha2", "", "", "ci", "DEPLOYED", "HEALTHY", at, null, ""))
            val rollback = client.post("/api/hq/operations/releases/rollback") {
                contentType(ContentType.Application.Json)
                setBody("""{"releaseId":"r2","rollbackTargetId":"r1"}""")
            }
            assertEquals(HttpStatusCode.OK, rollback.status)
            // After r2 is rolled back to r1, the current release list holds only r1's version
            // 0.1.0, so r2 is no longer in force.
            assertEquals(listOf("0.1.0"), queryService.releases().current.map { it.version })
    }
}
