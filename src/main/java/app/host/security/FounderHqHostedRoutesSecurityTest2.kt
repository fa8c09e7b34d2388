package app.host.security

import app.host.backup.BackupService
import app.host.commercial.CalderPortalService
import app.host.commercial.EzraAriaGrowthPortalService
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.ModelEconomicsService
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.conversation.RealtimeBroadcaster
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.executive.CanonicalAuthorityGate
import app.host.executive.CanonicalExecutiveRuntimeBootstrapper
import app.host.executive.CanonicalExecutiveRuntimeRegistry
import app.host.executive.ColterOperatingService
import app.host.executive.CompanyCoordinationService
import app.host.executive.CompanyOperatingSystemService
import app.host.executive.CompanyRealityGate
import app.host.executive.ExecutiveService
import app.host.executive.KnowledgeGovernanceService
import app.host.executive.LocalObsidianGateway
import app.host.executive.ModelRoutingService
import app.host.executive.PromptAuthorityGate
import app.host.executive.RuntimeCompanyExecutiveSource
import app.host.governance.KillSwitchRegistry
import app.host.governance.StorageGovernanceService
import app.host.healthRoutes
import app.host.hostedPortalAuthRoutes
import app.host.hq.DefaultExecutiveManifestRegistry
import app.host.hq.HqAccessAuthorizer
import app.host.hq.HqReadService
import app.host.hq.companyOperatingRoutes
import app.host.hq.hqCommandRoutes
import app.host.hq.hqJunoRoutes
import app.host.hq.hqOrionRoutes
import app.host.hq.hqRhysRoutes
import app.host.hq.hqRoutes
import app.host.hq.hostedApprovalGovernanceRoutes
import app.host.module.ConnectionService
import app.host.module.auth.ConnectorAuthRegistry
import app.host.module.auth.ProviderAuthService
import app.host.module.connector.ConnectorRegistry
import app.host.module.controlplane.LocalDevCloudSecretStore
import app.host.module.controlplane.LocalDevControlPlaneClient
import app.host.ops.AzureCostManagementService
import app.host.ops.AzureHttpExchange
import app.host.ops.HqOperationsCostDto
import app.host.ops.IncidentService
import app.host.ops.NotificationService
import app.host.ops.OperationalHealthService
import app.host.ops.OperationsQueryService
import app.host.ops.OpsComponentCheckRepository
import app.host.ops.OpsIncidentRepository
import app.host.ops.OpsNotificationRepository
import app.host.ops.OpsReleaseRepository
import app.host.ops.OpsSupportRepository
import app.host.ops.SupportService
import app.host.ops.opsRoutes
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.AttachmentRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.CompanyOperatingRepository
import app.host.persistence.ConnectionRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveOperatingModeRepository
import app.host.persistence.ExecutiveRepository
import app.host.persistence.KillSwitchRepository
import app.host.persistence.KnowledgeBrainRepository
import app.host.persistence.ModelAssignmentRepository
import app.host.persistence.OAuthAttemptRepository
import app.host.persistence.PromptRepository
import app.host.persistence.ProviderRepository
import app.host.persistence.TenantMembershipRepository
import app.host.provider.ModelProviderFactory
import app.host.provider.ModelRegistry
import app.host.session.ApprovalService
import app.shared.contracts.http.ApprovalRequestDto
import app.shared.contracts.http.DecideApprovalRequest
import app.shared.contracts.http.FounderHqAuthConfigDto
import app.shared.contracts.http.HqBackupDto
import app.shared.contracts.http.HqReleasesDto
import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.ExecutiveStatus
import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class FounderHqHostedRoutesSecurityTest2(private val test: FounderHqHostedRoutesSecurityTest) {
    suspend operator fun invoke(testApplication: ApplicationTestBuilder) {
        val tempDir = Files.createTempDirectory("founder-hq-hosted-routes")
        val dbPath = "$tempDir/app.db"
        val db = Database.open(dbPath)
        try {
            val audit = SecurityAuditService(db)
            val membershipRepository = TenantMembershipRepository(db)
            FounderHqMembershipProvisioner(
                membershipRepository = membershipRepository,
                bootstrap = InitialOwnerBootstrap(membershipRepository, audit, { test.now }),
                now = { test.now }
            ).provision(
                FounderHqMembershipConfig(
                    tenantId = "colter-hq",
                    displayName = "Colter HQ",
                    entraTenantId = test.entraTenantId,
                    founderObjectId = test.founderObjectId,
                    founderDisplayName = "Founder"
                )
            )
            // The "nettstay" tenant is given a placeholder Entra id unrelated to the founder
            // tenant. The customer principal is scoped to it, which lets step 10 show that a real
            // tenant membership elsewhere still does not open HQ routes.
            membershipRepository.upsertTenant(
                ProvisionedTenant("nettstay", "Nettstay", "99999999-9999-9999-9999-999999999999", test.now)
            )
            // Every tenant id used in this test must appear in this allow-list, because the guard
            // only admits the listed tenants.
            val tenantGuard = TenantIsolationGuard(setOf("nettstay", "colter", "colter-hq"))
            val resolver = ProductionTenantResolver(membershipRepository, tenantGuard, hostedMode = true)
            // Every HQ route family below shares this single authorizer, pinned to "colter-hq", so
            // the 401 and 403 checks apply the same rule to every family.
            val hqAuthorizer = HqAccessAuthorizer.hosted(resolver, "colter-hq", audit, "sec-1.0")
            val realtimeBroadcaster = RealtimeBroadcaster()
            val approvalService = ApprovalService(ApprovalRequestRepository(db), realtimeBroadcaster)
            // A pending approval is seeded before any routes are mounted so that its id can be
            // used in both the read checks of step 2 and the decide call of step 7. The cast fails
            // the test at once if the request is not accepted.
            val seededApproval = (approvalService.request(
                resourceType = "TOOL_EXECUTION",
                resourceId = "target-1",
                requestedBy = "rhys",
                requestReason = "Test governed approval"
            ) as ApprovalService.Result.Ok<ApprovalRequestDto>).value

            val killSwitchRegistry = KillSwitchRegistry(KillSwitchRepository(db))

            // Security governance dependencies
            val approvalStore = SqliteApprovalBindingStore({ db.withConnection { conn -> conn } })
            val policyEngine = DeterministicPolicyEngine(approvalStore, releaseVersion = "sec-1.0")
            val multiAgentGuard = MultiAgentGuard(policyEngine)
            // An empty limit map with the default config means no per-tenant wallet limits are set
            // for this test.
            val denialOfWallet = DenialOfWalletService(emptyMap(), DenialOfWalletService.DoWConfig())

            val keychain = DefaultKeychainStore()
            val connectionService = ConnectionService(
                repository = ConnectionRepository(db),
                keyStore = keychain,
                controlPlaneKeyStore = LocalDevCloudSecretStore(keychain),
                controlPlane = LocalDevControlPlaneClient(),
                authRegistry = ConnectorAuthRegistry(),
                providerAuth = ProviderAuthService(
                    attemptRepository = OAuthAttemptRepository(db),
                    tokenStore = keychain,
                    registry = ConnectorAuthRegistry()
                )
            )
            val connectorRegistry = ConnectorRegistry()
            val providerRepository = ProviderRepository(db)
            val modelRegistry = ModelRegistry(
                repository = providerRepository,
                assignments = ModelAssignmentRepository(db),
                factory = ModelProviderFactory(keychain),
                broadcaster = realtimeBroadcaster,
                shadowCalleeResolver = { null }
            )
            // The vault directory is created in advance because the gateway is handed a directory
            // that must already exist.
            val obsidianGateway = LocalObsidianGateway(tempDir.resolve("vault").toFile().apply { mkdirs() })
            val executiveRepository = ExecutiveRepository(db)
            val executiveService = ExecutiveService(obsidianGateway, executiveRepository)
            val runtimeBootstrapper = CanonicalExecutiveRuntimeBootstrapper(
                obsidian = obsidianGateway,
                executiveService = executiveService,
                repository = executiveRepository
            )
            // Bootstrap has to run before ensureCoordinationReady, because readiness transitions
            // executive instances that bootstrap creates in the repository.
            runtimeBootstrapper.bootstrap()
            val runtimeReadiness = runtimeBootstrapper.ensureCoordinationReady()
            // Bootstrap followed by coordination readiness must move all nine canonical executives
            // to OBSERVING. Step 6 relies on this, because the executives route is expected to
            // report OBSERVING for every entry.
            assertEquals(9, runtimeReadiness.transitionedToObserving.size)
            assertEquals(setOf(ExecutiveStatus.OBSERVING), executiveRepository.loadAllInstances().map { it.status }.toSet())
            val knowledgeGovernance = KnowledgeGovernanceService(obsidianGateway, executiveRepository, KnowledgeBrainRepository(db))

            // Manifests are keyed by executive id. The routing service below looks them up in the
            // same map, so a missing id yields null.
            val manifests = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.manifest.id to it.manifest }
            val manifestRegistry = DefaultExecutiveManifestRegistry(
                manifests = manifests,
                charters = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.charter.executiveId to it.charter },
                authorityPolicies = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.authorityPolicy.executiveId to it.authorityPolicy },
                roster = CanonicalExecutiveCatalogue.roster
            )
            val readService = HqReadService(
                db = db,
                approvalService = approvalService,
                killSwitchRegistry = killSwitchRegistry,
                audit = audit,
                denialOfWallet = denialOfWallet,
                connectionService = connectionService,
                connectorRegistry = connectorRegistry,
                knowledgeGovernance = knowledgeGovernance,
                manifestRegistry = manifestRegistry,
                operatingModeRepository = ExecutiveOperatingModeRepository(db)
            )

            val rhysService = RhysRevenueExecutiveService(db)
            val junoService = JunoRelationshipExecutiveService(db, rhysService)
            val orionService = OrionIntelligenceExecutiveService(db, rhysService, junoService)
            val sorenService = SorenSecurityExecutiveService(db, SorenSecurityPlatformService())
            val axiomService = AxiomTechnologyExecutiveService(db)
            val ezraService = EzraAriaGrowthPortalService(db, calderService = CalderPortalService(db))

            val companyRepository = CompanyCoordinationRepository(db)
            val companyOperatingRepository = CompanyOperatingRepository(db)
            val companyService = CompanyOperatingSystemService(
                repository = companyOperatingRepository,
                coordinationRepository = companyRepository,
                executiveRepository = executiveRepository,
                companyExecutiveSource = RuntimeCompanyExecutiveSource(
                    database = db,
                    rhysProvider = { rhysService },
                    junoProvider = { junoService },
                    orionProvider = { orionService },
                    sorenProvider = { sorenService },
                    axiomProvider = { axiomService },
                    ezraAriaProvider = { ezraService }
                )
            )

            val companyCoordinationService = CompanyCoordinationService(
                executiveService = executiveService,
                knowledgeGovernance = knowledgeGovernance,
                companyRealityGate = CompanyRealityGate(
                    canonicalAuthorityGate = CanonicalAuthorityGate(obsidianGateway),
                    promptAuthorityGate = PromptAuthorityGate(PromptRepository(db), obsidianGateway),
                    obsidian = obsidianGateway,
                    44
                ),
                obsidian = obsidianGateway,
                repository = companyRepository,
                executiveRepository = executiveRepository
            )
            val colterOperatingService = ColterOperatingService(
                coordinationService = companyCoordinationService,
                executiveRepository = executiveRepository,
                companyCoordinationRepository = companyRepository,
                modelRoutingService = ModelRoutingService(manifestLookup = { m -> manifests[m] }),
                companyOperatingSystemProvider = { companyService }
            )

            // Storage and backup services
            val storageDir = tempDir.resolve("attachments").toFile().apply { mkdirs() }
            val attachmentRepo = AttachmentRepository(db)
            val storageGovernanceService = StorageGovernanceService(
                database = db,
                attachmentRepository = attachmentRepo,
                providerRepository = providerRepository,
                dataRoot = tempDir.toString(),
                attachmentRoot = storageDir.absolutePath,
                sqlitePath = dbPath
            )
            val backupService = BackupService(
                database = db,
                storageGovernanceService = storageGovernanceService,
                dataRoot = tempDir.toString(),
                dbPath = dbPath,
                attachmentRoot = storageDir.absolutePath
            )
            val azureCostService = AzureCostManagementService(
                environment = {
                    mapOf(
                        "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-1234",
                        "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
                        "IDENTITY_HEADER" to "secret-header"
                    )
                },
                nowMillis = { test.now },
                client = AzureHttpExchange { request ->
                    if (request.method == "GET") {
                        AzureHttpExchange.Response(200, """{"access_token":"arm-token"}""")
                    } else {
                        // The column order here (Cost, ServiceName, Currency) must agree with how
                        // the rows are laid out. The first row is Container Apps, and later
                        // assertions expect it to stay first in azureByService.
                        AzureHttpExchange.Response(200, "{\n                                  \"properties\": {\n                                    \"columns\": [\n                                      {\"name\": \"Cost\", \"type\": \"Number\"},\n                                      {\"name\": \"ServiceName\", \"type\": \"String\"},\n                                      {\"name\": \"Currency\", \"type\": \"String\"}\n                                    ],\n                                    \"rows\": [\n                                      [42.50, \"Container Apps\", \"NZD\"],\n                                      [17.50, \"SQL Database\", \"NZD\"]\n                                    ]\n                                  }\n                                }")
                    }
                }
            )
            val operationsQueryService = OperationsQueryService(
                releaseRepository = app.host.ops.OpsReleaseRepository(db),
                backupService = backupService,
                modelEconomicsService = ModelEconomicsService(CommercialLedgerRepository(db)),
                denialOfWallet = denialOfWallet,
                audit = audit,
                azureCostService = azureCostService,
                agentExecutionCounter = { 7L },
                envProvider = {
                    mapOf(
                        "COLTER_RELEASE_SHA" to "abcdef1234567890",
                        "CONTAINER_APP_REVISION" to "colter-host-private--rev01"
                    )
                },
                hostedTransportConfigured = true
            )
            val notificationService = NotificationService(repository = OpsNotificationRepository(db))
            val supportService = SupportService(repository = OpsSupportRepository(db))
            val incidentService = IncidentService(
                repository = OpsIncidentRepository(db),
                killSwitchRegistry = killSwitchRegistry,
                notificationService = notificationService
            )
            val operationalHealthService = OperationalHealthService(
                db = db,
                modelRegistry = modelRegistry,
                connectionService = connectionService,
                connectorRegistry = connectorRegistry,
                approvalService = approvalService,
                killSwitchRegistry = killSwitchRegistry,
                denialOfWallet = denialOfWallet,
                audit = audit,
                backupService = backupService,
                executiveRepository = executiveRepository,
                notificationRepository = OpsNotificationRepository(db),
                incidentRepository = OpsIncidentRepository(db),
                componentCheckRepository = OpsComponentCheckRepository(db)
            )

            val authConfig = FounderHqAuthConfig(
                controlTenantId = test.entraTenantId,
                controlApiAudience = "11111111-1111-1111-1111-111111111111",
                authority = "https://login.microsoftonline.com/${test.entraTenantId}",
                controlRequiredScope = "api://22222222-2222-2222-2222-222222222222/control.access",
                staffRequiredScope = "api://33333333-3333-3333-3333-333333333333/staff.access"
            )
            // Both founder and outsider are workforce principals issued by the same tenant. Only
            // the founder has OWNER and a provisioned membership, so the outsider authenticates
            // and is then refused with 403 rather than 401.
            val founderHqIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf(
                    "founder-token" to test.workforceHuman(test.founderObjectId, listOf(HumanRole.OWNER), true),
                    "outsider-token" to test.workforceHuman(test.outsiderObjectId, listOf(HumanRole.ADVISOR_VIEWER), true)
                )
            )
            // The customer token carries a CIAM issuer and nettstay membership. HQ routes accept
            // only the founder identity provider, so this token must be rejected with 401 there
            // while the portal ping still accepts it.
            val customerIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf(
                    "customer-token" to AuthenticatedHuman(
                        "cust-1",
                        "Customer",
                        "https://customer.ciamlogin.com/tenant/v2.0",
                        listOf("nettstay"),
                        listOf(HumanRole.OWNER),
                        Clock.System.now() + 60.toDuration(DurationUnit.MINUTES),
                        true,
                        Clock.System.now()
                    )
                )
            )
            // The staff token is valid only for the staff portal. Step 12 checks that it gets 401
            // on control and ops routes, not 403, so it is never treated as an authenticated HQ
            // principal.
            val staffIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf("staff-token" to test.workforceHuman("staff-1", listOf(HumanRole.ADVISOR_VIEWER), true))
            )
            testApplication.application {
                install(ContentNegotiation) {
                    // The server and client use the same Json settings with the "kind"
                    // discriminator. If the two differ, polymorphic bodies in the DTOs would fail
                    // to round-trip.
                    json(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        classDiscriminator = "kind"
                    })
                }
                routing {
                    healthRoutes()
                    // A null is passed where no further identity provider is configured. The
                    // customer, staff and founder providers are each mounted in their own
                    // position.
                    hostedPortalAuthRoutes(
                        authConfig,
                        null,
                        customerIdp,
                        staffIdp,
                        audit,
                        "sec-1.0",
                        founderHqIdp
                    )
                    get("/api/portal/ping") { call.respond(HttpStatusCode.OK) }
                    get("/api/hq/staff/ping") { call.respond(HttpStatusCode.OK) }
                    hqRoutes(readService, hqAuthorizer, null)
                    hqRhysRoutes({ rhysService }, hqAuthorizer)
                    hqJunoRoutes({ junoService }, hqAuthorizer)
                    hqOrionRoutes({ orionService }, hqAuthorizer, sorenService, axiomService)
                    companyOperatingRoutes({ companyService }, hqAuthorizer)
                    hqCommandRoutes(colterOperatingService, hqAuthorizer)
                    opsRoutes(
                        operationalHealthService,
                        notificationService,
                        supportService,
                        incidentService,
                        operationsQueryService,
                        audit,
                        hqAuthorizer
                    )
                    hostedApprovalGovernanceRoutes(approvalService, hqAuthorizer)
                    securityGovernanceRoutes(killSwitchRegistry, audit, "sec-1.0", hqAuthorizer = hqAuthorizer)
                    // Classification resolves tenants through the production resolver rather than
                    // hqAuthorizer, but step 11 still expects a 403 for the outsider.
                    securityActionRoutes(policyEngine, multiAgentGuard, audit, resolver)
                }
            }
            val client = testApplication.createClient {
                install(ClientContentNegotiation) {
                    json(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        classDiscriminator = "kind"
                    })
                }
            }

            // 1. Public auth config never requires authentication.
            val config = client.get("/api/auth/config").body<FounderHqAuthConfigDto>()
            // The auth config is read with no Authorization header. Hosted auth must be enabled,
            // and the config must not be in staff-only mode.
            assertTrue(config.enabled)
            assertFalse(config.staffOnlyMode)

            // 2. Founder identity proof opens route families broadly in testing
            listOf(
                "/api/hq/home",
                "/api/hq/team",
                "/api/hq/approvals",
                "/api/hq/control",
                "/api/hq/work",
                "/api/hq/decisions",
                "/api/hq/evidence",
                "/api/hq/usage",
                "/api/hq/integrations",
                "/api/hq/audit",
                "/api/hq/settings",
                "/api/hq/billing",
                "/api/hq/catalogue",
                "/api/hq/executives/rhys",
                "/api/hq/axiom/workspace",
                "/api/hq/operations/home",
                "/api/hq/operations/cost",
                "/api/hq/operations/releases",
                "/api/hq/operations/backup",
                "/api/hq/costs",
                "/api/ops/home",
                "/api/ops/costs",
                "/api/ops/releases",
                "/api/hq/company/workspace",
                "/api/hq/company/executives",
                "/api/approvals/open",
                "/api/approvals/${seededApproval.id}"
            ).forEach { path ->
                val response = client.get(path) { header(HttpHeaders.Authorization, "Bearer founder-token") }
                // The path is included in the message so a failure names the exact route family
                // that rejected the founder.
                assertEquals(HttpStatusCode.OK, response.status, "Expected 200 OK on $path")
            }

            // 3. Operations cost read model: verified Azure admission, NZD values, and no zero-capital fabrication.
            val costResponse = client.get("/api/hq/operations/cost") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }
            val costDto = costResponse.body<HqOperationsCostDto>()
            assertTrue(costDto.azureCostKnown)
            assertEquals("CONNECTED", costDto.azureConnectionStatus)
            assertEquals("NZD", costDto.azureCurrency)
            // The month-to-date total is the sum of the two stubbed rows: 42.50 for Container Apps
            // plus 17.50 for SQL Database gives 60.0.
            assertEquals(60.0, costDto.azureMonthToDatePostedCost)
            assertEquals(4.0, costDto.azureDailyRunRateEstimate)
            // The 4.0 run rate and 120.0 forecast are not in the stubbed rows; they depend on
            // where test.now falls in the month, so changing test.now changes these expectations
            // even though the 60.0 total stays the same.
            assertEquals(120.0, costDto.azureMonthEndForecastEstimate)
            assertEquals(7L, costDto.agentExecutionCount)
            // With real posted cost present, the service must not report a zero-capital posture.
            assertFalse(costDto.zeroCapitalPosture)
            assertEquals(2, costDto.azureByService.size)
            assertEquals("Container Apps", costDto.azureByService.first().serviceName)

            // 4. Release read model: current release version and revision.
            val releasesResponse = client.get("/api/hq/operations/releases") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }
            val releasesDto = releasesResponse.body<HqReleasesDto>()
            assertEquals(1, releasesDto.current.size)
            // The expected version is the first 12 characters of the stubbed COLTER_RELEASE_SHA
            // "abcdef1234567890", so the read model shortens the SHA instead of echoing it whole.
            assertEquals("abcdef123456", releasesDto.current.single().version)
            assertEquals("colter-host-private--rev01", releasesDto.current.single().revision)

            // 5. Backup read model: restore is proven and the backup is not overdue.
            val backupResponse = client.get("/api/hq/operations/backup") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }
            val backupDto = backupResponse.body<HqBackupDto>()
            // The backup service is built over the same temporary database and attachment root,
            // and the test expects it to report a proven restore that is not overdue.
            assertTrue(backupDto.restoreProven)
            assertFalse(backupDto.overdue)

            // 6. Executive data contracts: no persistent inactive-runtime state after coordination readiness.
            val execsRaw = client.get("/api/hq/company/executives") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }.body<String>()
            val execsJson = Json.parseToJsonElement(execsRaw).jsonArray
            assertEquals(9, execsJson.size)
            // A missing runtimeStatus field counts as a failure here, because the null-safe chain
            // yields null and that is not equal to "OBSERVING".
            assertTrue(execsJson.all { it.jsonObject["runtimeStatus"]?.jsonPrimitive?.content == "OBSERVING" })
            // Raw JSON text is searched so that a stale inactive-runtime message anywhere in an
            // executive record is caught, whichever field it is stored in.
            assertTrue(execsJson.none { it.toString().contains("Executive runtime is INACTIVE") })

            // 7. Governed action: founder approves the test approval
            val approveResponse = client.post("/api/approvals/${seededApproval.id}/decide") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
                contentType(ContentType.Application.Json)
                setBody(DecideApprovalRequest(decision = "APPROVED", decisionBy = "Approved"))
            }
            // This decides the seeded approval, so anything that reads that approval after this
            // point sees the decided state rather than pending.
            assertEquals(HttpStatusCode.OK, approveResponse.status)

            // 8. Governed action: founder classifies action
            val classifyResponse = client.post("/api/security/actions/classify") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
                contentType(ContentType.Application.Json)
                setBody(ClassifyActionRequest(
                    initiatorAgentId = "rhys",
                    tenantId = "colter-hq",
                    actionType = "INTERNAL_DRAFT",
                    targetResource = "drafts/1",
                    payloadHash = "hash-1",
                    reason = "founder classification test",
                    humanInitiated = true,
                    declaredRiskClass = ActionRiskClass.LOW_RISK_INTERNAL
                ))
            }
            assertEquals(HttpStatusCode.OK, classifyResponse.status)

            // 9. Governed action: founder engages kill-switches
            val killSwitchResponse = client.post("/api/security/kill-switch/engage") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
                contentType(ContentType.Application.Json)
                // Engaging the kill switch persists state in the registry, and that state stays in
                // place for the rest of the test. Later requests are checked only for auth status,
                // which the freeze does not change.
                setBody(EngageKillSwitchRequest(scope = "OUTREACH_FREEZE", reason = "Routine governance drill", tenantIds = listOf("colter-hq")))
            }
            assertEquals(HttpStatusCode.OK, killSwitchResponse.status)

            // 10. A customer token and missing/invalid tokens always fail closed.
            listOf(
                "/api/hq/home",
                "/api/hq/team",
                "/api/hq/usage",
                "/api/hq/audit",
                "/api/hq/settings",
                "/api/hq/operations/home",
                "/api/hq/operations/cost",
                "/api/hq/operations/releases",
                "/api/ops/costs",
                "/api/hq/company/workspace",
                "/api/hq/axiom/workspace",
                "/api/approvals/open"
            ).forEach { path ->
                val missing = client.get(path)
                // A request with no token must fail as unauthenticated (401), never as forbidden.
                assertEquals(HttpStatusCode.Unauthorized, missing.status, "Missing token must 401 on $path")
                val invalid = client.get(path) { header(HttpHeaders.Authorization, "Bearer expired-or-invalid") }
                assertEquals(HttpStatusCode.Unauthorized, invalid.status, "Invalid token must 401 on $path")
            }
            val portalOnlyToken = client.get("/api/portal/ping") {
                header(HttpHeaders.Authorization, "Bearer customer-token")
            }
            assertEquals(HttpStatusCode.OK, portalOnlyToken.status)
            listOf(
                "/api/hq/home",
                "/api/hq/team",
                "/api/hq/usage",
                "/api/hq/audit",
                "/api/hq/settings",
                "/api/hq/operations/home",
                "/api/hq/operations/cost",
                "/api/hq/operations/releases",
                "/api/ops/costs",
                "/api/hq/company/workspace",
                "/api/hq/axiom/workspace",
                "/api/approvals/open"
            ).forEach { path ->
                val response = client.get(path) {
                    header(HttpHeaders.Authorization, "Bearer customer-token")
                }
                // Even a customer who is OWNER in their own tenant must get 401 on HQ routes,
                // because the token comes from the wrong identity provider.
                assertEquals(HttpStatusCode.Unauthorized, response.status, "Customer token must fail closed on $path")
            }
            val customerKillSwitch = client.post("/api/security/kill-switch/engage") {
                header(HttpHeaders.Authorization, "Bearer customer-token")
                contentType(ContentType.Application.Json)
                setBody(EngageKillSwitchRequest(scope = "OUTREACH_FREEZE", reason = "attempt", tenantIds = listOf("colter-hq")))
            }
            // A write attempt with a customer token must also be refused with 401 before any
            // kill-switch state changes.
            assertEquals(HttpStatusCode.Unauthorized, customerKillSwitch.status)

            // 11. A real workforce principal authenticates, but non-owner/outside tenants fail closed with 403.
            listOf(
                "/api/hq/home",
                "/api/hq/operations/cost",
                "/api/ops/costs",
                "/api/approvals/open"
            ).forEach { path ->
                val response = client.get(path) { header(HttpHeaders.Authorization, "Bearer outsider-token") }
                // A 403 rather than 401 shows the outsider's token was accepted and only the
                // tenant and role check refused access.
                assertEquals(HttpStatusCode.Forbidden, response.status, "Non-colter-hq workforce principal must fail closed with 403 on $path")
            }
            val outsiderKillSwitch = client.post("/api/security/kill-switch/engage") {
                header(HttpHeaders.Authorization, "Bearer outsider-token")
                contentType(ContentType.Application.Json)
                setBody(EngageKillSwitchRequest(scope = "OUTREACH_FREEZE", reason = "attempt", tenantIds = listOf("colter-hq")))
            }
            assertEquals(HttpStatusCode.Forbidden, outsiderKillSwitch.status)
            val outsiderClassify = client.post("/api/security/actions/classify") {
                header(HttpHeaders.Authorization, "Bearer outsider-token")
                contentType(ContentType.Application.Json)
                setBody(ClassifyActionRequest(
                    initiatorAgentId = "rhys",
                    tenantId = "colter-hq",
                    actionType = "INTERNAL_DRAFT",
                    targetResource = "drafts/1",
                    payloadHash = "hash-1",
                    reason = "outsider test",
                    humanInitiated = true,
                    declaredRiskClass = ActionRiskClass.LOW_RISK_INTERNAL
                ))
            }
            // The classify request names "colter-hq" as its tenant, but the outsider is still
            // refused because the caller has no membership there.
            assertEquals(HttpStatusCode.Forbidden, outsiderClassify.status)

            // 12. A genuine staff-portal identity never reaches founder control data.
            val staffGood = client.get("/api/hq/staff/ping") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            assertEquals(HttpStatusCode.OK, staffGood.status)
            val staffOnControl = client.get("/api/hq/home") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            // Staff identities get 401, not 403, on control routes, so the staff identity provider
            // is not trusted for HQ at all.
            assertEquals(HttpStatusCode.Unauthorized, staffOnControl.status)
            val staffOnOps = client.get("/api/ops/costs") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            assertEquals(HttpStatusCode.Unauthorized, staffOnOps.status)
        } finally {
            // The database is closed before the directory is deleted, so the SQLite file is
            // released first. This also runs when an assertion fails.
            db.close()
            tempDir.toFile().deleteRecursively()
        }
    }
}
