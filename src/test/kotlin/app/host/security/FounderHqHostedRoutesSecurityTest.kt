/*
 * Runs the hosted HQ, operations, company, approval and security route families in an in-process
 * Ktor test server against a temporary SQLite database, and also calls the Axiom workspace and
 * Azure cost services directly. Stub identity providers map fixed bearer strings to prepared
 * principals. The only stored membership makes the founder object id owner of "colter-hq", and the
 * tests check that this membership, not the token's directory or role, decides admission. The
 * route tests follow one pattern: provision memberships, build the service graph, install the
 * routes, then issue requests and assert status codes and payload fields. The Azure tests drive
 * AzureCostManagementService through a fake HTTP exchange with fixed clocks and work out the
 * expected cost figures by hand.
 */
package app.host.security

import app.host.account.AccountAuthCoordinator
import app.host.account.EntraHostConfig
import app.host.account.FounderHqCompanySettingsService
import app.host.account.staffControlPlaneRoutes
import app.host.backup.BackupService
import app.host.commercial.CalderPortalService
import app.host.commercial.EzraAriaGrowthPortalService
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.ModelEconomicsService
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.RhysRevenueExecutiveService
import app.host.conversation.RealtimeBroadcaster
import app.host.engineering.AxiomReportDto
import app.host.engineering.AxiomRuntimeEngine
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
import app.host.hq.hostedApprovalGovernanceRoutes
import app.host.hq.hqCommandRoutes
import app.host.hq.hqJunoRoutes
import app.host.hq.hqOrionRoutes
import app.host.hq.hqRhysRoutes
import app.host.hq.hqRoutes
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
import app.host.protectRoutes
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
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Test

/**
 * Founder HQ fail-closed route security and Azure Cost Management tests.
 */
class FounderHqHostedRoutesSecurityTest {

    /**
     * Directory id shared by every workforce principal: it forms the issuer path, is the sole
     * entry in each token's tenant list, and is the directory recorded in the colter-hq membership
     * config.
     */
    private val entraTenantId = "77777777-7777-7777-7777-777777777777"
    /**
     * The only object id provisioned as owner of colter-hq, so founder-token and owner are the
     * only tokens that pass the membership checks.
     */
    private val founderObjectId = "47c9643b-fe77-466d-bbb9-0cf3df2cc729"
    /**
     * Never provisioned into any tenant. Tokens built from it authenticate through the stub but
     * carry no membership, so the tests expect 403 rather than 401 for them.
     */
    private val outsiderObjectId = "88888888-8888-8888-8888-888888888888"
    /**
     * Fixed instant for membership timestamps and for the Azure clock in the hosted-route test. It
     * falls on the 15th of a 30-day month, which the cost assertions in step 3 depend on. Token
     * expiry and step-up times use the wall clock instead.
     */
    private val now = Instant.parse("2026-11-15T12:00:00Z")

    /**
     * Builds a workforce principal in the argument order AuthenticatedHuman takes: object id,
     * display name, issuer, tenant list, roles, expiry, step-up flag and step-up time. Expiry is
     * 60 minutes after the real clock. With stepUp false the step-up time is null, so both fields
     * agree.
     */
    private fun workforceHuman(
        objectId: String,
        roles: List<HumanRole>,
        stepUp: Boolean = true,
    ): AuthenticatedHuman =
        AuthenticatedHuman(
            objectId,
            "Principal $objectId",
            "https://login.microsoftonline.com/$entraTenantId/v2.0",
            listOf(entraTenantId),
            roles,
            Clock.System.now() + 60.minutes,
            stepUp,
            if (stepUp) Clock.System.now() else null,
        )

    /**
     * Checks that the stub maps a known token to a principal and an unknown one to null, then runs
     * the full hosted-route scenario. That scenario builds its own identity providers, so the
     * local idp is only used by the two assertions here.
     */
    @Test
    fun `hosted customer portal-only mode serves Founder HQ, Operations, Company, Approvals, and Security fail closed`() =
        testApplication {
            val idp = StubIdp(
                mapOf(
                    "founder-token" to workforceHuman(founderObjectId, emptyList()),
                    "outsider-token" to workforceHuman(outsiderObjectId, emptyList(), stepUp = false),
                ),
            )
            assertNotNull(idp.validate("founder-token", now))
            assertNull(idp.validate("missing-token", now))
            // Passes the enclosing test instance so the builder extension can reach its private
            // fixtures (now, ids, workforceHuman).
            founderHqHostedRoutes(this@FounderHqHostedRoutesSecurityTest)
        }

    /**
     * Resolves a token with a plain map lookup and ignores the instant, so expiry and step-up are
     * never checked here. Any string not in the map, including "expired-or-invalid", resolves to
     * null, and the tests expect that to end in 401.
     */
    private class StubIdp(private val validTokens: Map<String, AuthenticatedHuman>) : AuthIdentityProvider {
        override fun validate(token: String, now: Instant): AuthenticatedHuman? = validTokens[token]
    }

    /**
     * Same stub check as above, then the Axiom baseline scenario, which only needs the founder
     * token.
     */
    @Test
    fun `axiom corporate tenant workspace seeds colter hq without overwriting colter internal and preserves honest UNKNOWN probes`() =
        testApplication {
            val idp = StubIdp(mapOf("founder-token" to workforceHuman(founderObjectId, emptyList())))
            assertNotNull(idp.validate("founder-token", now))
            founderHqAxiomBaseline(this@FounderHqHostedRoutesSecurityTest)
        }

    /**
     * Builds the whole hosted service graph in dependency order: memberships and tenants first,
     * then the executive runtimes, which must be bootstrapped before the read and company services
     * use them. Then come the cost, ops and auth wiring, then the routes, then twelve numbered
     * request checks. Everything lives under one temp directory, and the finally block closes the
     * database before deleting that directory.
     */
    private suspend fun ApplicationTestBuilder.founderHqHostedRoutes(test: FounderHqHostedRoutesSecurityTest) {
        val testApplication = this
        // One temp directory holds the database, the vault folder and the attachments folder, and
        // its path is passed as dataDir to the storage and backup services.
        val tempDir = Files.createTempDirectory("founder-hq-hosted-routes")
        val dbPath = "$tempDir/app.db"
        val db = Database.open(dbPath)
        try {
            val audit = SecurityAuditService(db)
            val membershipRepository = TenantMembershipRepository(db)
            // Makes the founder object id the owner of colter-hq. This is the only membership
            // colter-hq gets, so any other workforce principal is a non-member.
            FounderHqMembershipProvisioner(
                memberships = membershipRepository,
                bootstrap = InitialOwnerBootstrap(membershipRepository, audit, { test.now }),
                now = { test.now }
            ).provision(
                FounderHqMembershipConfig(
                    applicationTenantId = "colter-hq",
                    applicationTenantDisplayName = "Colter HQ",
                    entraTenantId = test.entraTenantId,
                    ownerObjectId = test.founderObjectId,
                    ownerDisplayName = "Founder"
                )
            )
            // Registers a second tenant under a different directory id. The customer token lists
            // this tenant, so it belongs to a real provisioned tenant that is still not colter-hq.
            membershipRepository.upsertTenant(
                ProvisionedTenant("nettstay", "Nettstay", "99999999-9999-9999-9999-999999999999", test.now)
            )
            // The guard allows three tenant ids. Only colter-hq and nettstay are actually
            // provisioned in this scenario.
            val tenantGuard = TenantIsolationGuard(setOf("nettstay", "colter", "colter-hq"))
            // hostedMode is turned on here, and the staff-membership test turns on fixedTenant as
            // well, so the three resolvers in this class each differ in how they are configured.
            val resolver = ProductionTenantResolver(membershipRepository, tenantGuard, hostedMode = true)
            // One authorizer bound to colter-hq and policy version "sec-1.0" is shared by every
            // HQ, ops and approval route family below, so a single membership decides access
            // across all of them.
            val hqAuthorizer = HqAccessAuthorizer.hosted(resolver, "colter-hq", audit, "sec-1.0")
            val realtimeBroadcaster = RealtimeBroadcaster()
            val approvalService = ApprovalService(ApprovalRequestRepository(db), realtimeBroadcaster)
            // Seeds one pending approval so the approvals routes have a real id. The cast to
            // Result.Ok makes setup fail at once with a ClassCastException if the request is
            // refused. Step 2 reads this id and step 7 decides it.
            val seededApproval = (approvalService.request(
                resourceType = "TOOL_EXECUTION",
                resourceId = "target-1",
                requestedBy = "rhys",
                requestReason = "Test governed approval"
            ) as ApprovalService.Result.Ok<ApprovalRequestDto>).value

            val killSwitchRegistry = KillSwitchRegistry(KillSwitchRepository(db))

            // Security governance dependencies
            val approvalStore = SqliteApprovalBindingStore({ db.withConnection { conn -> conn } })
            // Uses the same "sec-1.0" policy version string as the authorizer and the governance
            // routes.
            val policyEngine = DeterministicPolicyEngine(approvalStore, policyVersion = "sec-1.0")
            val multiAgentGuard = MultiAgentGuard(policyEngine)
            // Empty first argument with default config. The same instance is shared by the read
            // service, the operations query service and the health service.
            val denialOfWallet = DenialOfWalletService(emptyMap(), DenialOfWalletService.DoWConfig())

            // One keychain backs the ambient credential store, the reference secret store, the
            // OAuth provider auth and the model provider factory.
            val keychain = DefaultKeychainStore()
            val connectionService = ConnectionService(
                repository = ConnectionRepository(db),
                ambientCredentialStore = keychain,
                referenceSecretStore = LocalDevCloudSecretStore(keychain),
                controlPlaneClient = LocalDevControlPlaneClient(),
                connectorAuthRegistry = ConnectorAuthRegistry(),
                providerAuthService = ProviderAuthService(
                    repository = OAuthAttemptRepository(db),
                    credentialStore = keychain,
                    registry = ConnectorAuthRegistry()
                )
            )
            val connectorRegistry = ConnectorRegistry()
            val providerRepository = ProviderRepository(db)
            // localWorkspaceId always yields null here.
            val modelRegistry = ModelRegistry(
                repository = providerRepository,
                assignments = ModelAssignmentRepository(db),
                factory = ModelProviderFactory(keychain),
                broadcaster = realtimeBroadcaster,
                localWorkspaceId = { null }
            )
            // mkdirs runs before the gateway is built, so the vault folder exists when the gateway
            // gets it.
            val obsidianGateway = LocalObsidianGateway(tempDir.resolve("vault").toFile().apply { mkdirs() })
            val executiveRepository = ExecutiveRepository(db)
            val executiveService = ExecutiveService(obsidianGateway, executiveRepository)
            val runtimeBootstrapper = CanonicalExecutiveRuntimeBootstrapper(
                obsidian = obsidianGateway,
                executiveService = executiveService,
                repository = executiveRepository
            )
            // bootstrap must run before ensureCoordinationReady. The readiness call reports which
            // instances it moved to OBSERVING.
            runtimeBootstrapper.bootstrap()
            val runtimeReadiness = runtimeBootstrapper.ensureCoordinationReady()
            // Nine instances move to OBSERVING and no instance is left in any other status. Step 6
            // checks that the company executives API reports the same nine.
            assertEquals(9, runtimeReadiness.transitionedToObserving.size)
            assertEquals(setOf(ExecutiveStatus.OBSERVING), executiveRepository.loadAllInstances().map { it.status }.toSet())
            val knowledgeGovernance = KnowledgeGovernanceService(obsidianGateway, executiveRepository, KnowledgeBrainRepository(db))

            // Manifests keyed by manifest id. The same map feeds the manifest registry and the
            // ModelRoutingService lookup lambda below.
            val manifests = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.manifest.id to it.manifest }
            val manifestRegistry = DefaultExecutiveManifestRegistry(
                executiveManifests = manifests,
                executiveCharters = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.charter.executiveId to it.charter },
                executivePolicies = CanonicalExecutiveRuntimeRegistry.definitions.associate { it.authorityPolicy.executiveId to it.authorityPolicy },
                roster = CanonicalExecutiveCatalogue.roster
            )
            // Read model behind hqRoutes, built from the approval, kill-switch, audit, spend,
            // connection, knowledge and manifest services above.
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
                executiveOperatingModes = ExecutiveOperatingModeRepository(db)
            )

            // Juno takes the Rhys service, and Orion takes both. These same instances go to the
            // route functions and, through lambdas, to the company executive source, so routes and
            // company views read one set of services.
            val rhysService = RhysRevenueExecutiveService(db)
            val junoService = JunoRelationshipExecutiveService(db, rhysService)
            val orionService = OrionIntelligenceExecutiveService(db, rhysService, junoService)
            val sorenService = SorenSecurityExecutiveService(db, SorenSecurityPlatformService())
            val axiomService = AxiomTechnologyExecutiveService(db)
            val ezraService = EzraAriaGrowthPortalService(db, calderService = CalderPortalService(db))

            val companyRepository = CompanyCoordinationRepository(db)
            val companyOperatingRepository = CompanyOperatingRepository(db)
            // The source gets each executive service through a lambda rather than directly.
            // liveIntegrations is given the Ezra service.
            val companyService = CompanyOperatingSystemService(
                repository = companyOperatingRepository,
                coordinationRepository = companyRepository,
                executives = executiveRepository,
                source = RuntimeCompanyExecutiveSource(
                    db = db,
                    rhys = { rhysService },
                    juno = { junoService },
                    orion = { orionService },
                    soren = { sorenService },
                    axiom = { axiomService },
                    liveIntegrations = { ezraService }
                )
            )

            // The reality gate combines the authority gate and the prompt gate over the same vault
            // gateway and prompt repository used elsewhere in this setup.
            val companyCoordinationService = CompanyCoordinationService(
                executiveService = executiveService,
                knowledge = knowledgeGovernance,
                gate = CompanyRealityGate(
                    authorityGate = CanonicalAuthorityGate(obsidianGateway),
                    promptGate = PromptAuthorityGate(PromptRepository(db), obsidianGateway),
                    obsidian = obsidianGateway,
                    44
                ),
                obsidian = obsidianGateway,
                coordinationRepo = companyRepository,
                executiveRepo = executiveRepository
            )
            // Routes models through the manifest map built above and reaches the company operating
            // system through a provider lambda.
            val colterOperatingService = ColterOperatingService(
                coordinationService = companyCoordinationService,
                executiveRepository = executiveRepository,
                companyCoordinationRepository = companyRepository,
                modelRoutingService = ModelRoutingService(manifestLookup = { m -> manifests[m] }),
                companyOperatingSystemProvider = { companyService }
            )

            // Storage and backup services
            val storageDir = tempDir.resolve("attachments").toFile().apply { mkdirs() }
            // Attachment metadata repository used by storage governance.
            val attachmentRepo = AttachmentRepository(db)
            // Storage governance and backup share the temp data directory, the database path and
            // the attachments folder. Backup feeds the operations query and health services, and
            // step 5 reads its state through the backup route.
            val storageGovernanceService = StorageGovernanceService(
                db = db,
                attachmentRepository = attachmentRepo,
                providerRepository = providerRepository,
                dataDir = tempDir.toString(),
                attachmentDir = storageDir.absolutePath,
                dbPath = dbPath
            )
            val backupService = BackupService(
                db = db,
                storageGovernanceService = storageGovernanceService,
                dataDir = tempDir.toString(),
                dbPath = dbPath,
                attachmentDir = storageDir.absolutePath
            )
            // Fake Azure: a GET is treated as the managed-identity token call, and any other
            // method returns the cost query result. The environment supplies a subscription id
            // plus identity endpoint and header, and the clock is the fixed `now`.
            val azureCostService = AzureCostManagementService(
                envLookup = {
                    mapOf(
                        "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-1234",
                        "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
                        "IDENTITY_HEADER" to "secret-header"
                    )
                },
                clock = { test.now },
                httpExchange = AzureHttpExchange { request ->
                    if (request.method == "GET") {
                        // Token response consumed by the service before it queries costs.
                        AzureHttpExchange.Response(200, """{"access_token":"arm-token"}""")
                    } else {
                        // Cost rows in NZD: 42.50 for Container Apps and 17.50 for SQL Database,
                        // 60.00 in total. There is no UsageDate column, unlike the
                        // daily-granularity test.
                        AzureHttpExchange.Response(200, "{\n                                  \"properties\": {\n                                    \"columns\": [\n                                      {\"name\": \"Cost\", \"type\": \"Number\"},\n                                      {\"name\": \"ServiceName\", \"type\": \"String\"},\n                                      {\"name\": \"Currency\", \"type\": \"String\"}\n                                    ],\n                                    \"rows\": [\n                                      [42.50, \"Container Apps\", \"NZD\"],\n                                      [17.50, \"SQL Database\", \"NZD\"]\n                                    ]\n                                  }\n                                }")
                    }
                }
            )
            // counterSource yields 7, which step 3 expects as agentExecutionCount. The environment
            // gives a 16-character release SHA and a revision name that step 4 expects back.
            // hostedDeployment is true.
            val operationsQueryService = OperationsQueryService(
                releases = app.host.ops.OpsReleaseRepository(db),
                backupService = backupService,
                modelEconomics = ModelEconomicsService(CommercialLedgerRepository(db)),
                denialOfWalletService = denialOfWallet,
                securityAuditService = audit,
                azureCostService = azureCostService,
                counterSource = { 7L },
                envProvider = {
                    mapOf(
                        "COLTER_RELEASE_SHA" to "abcdef1234567890",
                        "CONTAINER_APP_REVISION" to "colter-host-private--rev01"
                    )
                },
                hostedDeployment = true
            )
            // The notification service is shared with the incident service, so incidents and
            // notifications use the same repository type.
            val notificationService = NotificationService(repository = OpsNotificationRepository(db))
            val supportService = SupportService(repository = OpsSupportRepository(db))
            // The incident service gets the same kill-switch registry the governance routes engage
            // in step 9.
            val incidentService = IncidentService(
                incidentRepository = OpsIncidentRepository(db),
                killSwitchRegistry = killSwitchRegistry,
                notificationService = notificationService
            )
            // Health aggregation reads from the same registries and repositories the routes use,
            // with separate repository instances over the same database.
            val operationalHealthService = OperationalHealthService(
                db = db,
                modelRegistry = modelRegistry,
                connectionService = connectionService,
                connectorRegistry = connectorRegistry,
                approvalService = approvalService,
                killSwitchRegistry = killSwitchRegistry,
                denialOfWalletService = denialOfWallet,
                securityAuditService = audit,
                backupService = backupService,
                executiveRepository = executiveRepository,
                notificationRepository = OpsNotificationRepository(db),
                incidentRepository = OpsIncidentRepository(db),
                componentCheckRepository = OpsComponentCheckRepository(db)
            )

            // Public sign-in settings served without authentication at /api/auth/config (step 1),
            // with distinct control and staff scopes.
            val authConfig = FounderHqAuthConfig(
                tenantId = test.entraTenantId,
                clientId = "11111111-1111-1111-1111-111111111111",
                authority = "https://login.microsoftonline.com/${test.entraTenantId}",
                scope = "api://22222222-2222-2222-2222-222222222222/control.access",
                staffScope = "api://33333333-3333-3333-3333-333333333333/staff.access"
            )
            // Founder-side identities. Both principals have passed step-up and both resolve, but
            // only the founder has a colter-hq membership, so the outsider is the 403 case in step
            // 11.
            val founderHqIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf(
                    "founder-token" to test.workforceHuman(test.founderObjectId, listOf(HumanRole.OWNER), true),
                    "outsider-token" to test.workforceHuman(test.outsiderObjectId, listOf(HumanRole.ADVISOR_VIEWER), true)
                )
            )
            // Customer identity from a different issuer, listing only nettstay, with the OWNER
            // role. Despite that role, every HQ route must reject it with 401.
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
            // Staff portal identity. Step 12 expects it to reach only the staff ping and get 401
            // on founder data.
            val staffIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf("staff-token" to test.workforceHuman("staff-1", listOf(HumanRole.ADVISOR_VIEWER), true))
            )
            testApplication.application {
                // The server JSON settings must match the client's below. In particular the "kind"
                // class discriminator has to agree for polymorphic bodies to round-trip.
                install(ContentNegotiation) {
                    json(Json {
                        encodeDefaults = true
                        ignoreUnknownKeys = true
                        classDiscriminator = "kind"
                    })
                }
                // The two ping routes have no handler logic beyond 200, so their status shows only
                // whether the auth layer installed by hostedPortalAuthRoutes accepted the token
                // for that path family.
                routing {
                    healthRoutes()
                    // Arguments in order: auth config, a null second argument, the customer, staff
                    // and founder identity providers, plus audit and policy version.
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
                    // Every route family shares hqAuthorizer. The security action routes instead
                    // take the tenant resolver directly.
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
                    // Classification and action routes check through the policy engine and
                    // multi-agent guard.
                    securityActionRoutes(policyEngine, multiAgentGuard, audit, resolver)
                }
            }
            // Client JSON mirrors the server's settings so the DTOs in the steps below decode the
            // same way.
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
            // Auth is reported enabled and not staff-only for this configuration.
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
                // Each listed path, including the seeded approval, must return 200 for the owner
                // token. The message names the failing path.
                assertEquals(HttpStatusCode.OK, response.status, "Expected 200 OK on $path")
            }

            // 3. Operations cost read model: verified Azure admission, NZD values, and no zero-capital fabrication.
            val costResponse = client.get("/api/hq/operations/cost") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }
            // Worked figures: month-to-date 42.50 + 17.50 = 60.0. On the 15th of a 30-day month
            // the daily rate is 60.0 / 15 = 4.0, and the forecast is 4.0 × 30 = 120.0 (equal to
            // 60.0 + 4.0 × 15 remaining days).
            val costDto = costResponse.body<HqOperationsCostDto>()
            assertTrue(costDto.azureCostKnown)
            assertEquals("CONNECTED", costDto.azureConnectionStatus)
            assertEquals("NZD", costDto.azureCurrency)
            assertEquals(60.0, costDto.azureMonthToDatePostedCost)
            assertEquals(4.0, costDto.azureDailyRunRateEstimate)
            assertEquals(120.0, costDto.azureMonthEndForecastEstimate)
            // Comes straight from counterSource's fixed 7.
            assertEquals(7L, costDto.agentExecutionCount)
            // Posted spend is non-zero here, and the read model must not report zero-capital
            // posture.
            assertFalse(costDto.zeroCapitalPosture)
            assertEquals(2, costDto.azureByService.size)
            // Container Apps (42.50) comes before SQL Database (17.50). The service test below
            // shows rows are ordered by cost, largest first.
            assertEquals("Container Apps", costDto.azureByService.first().serviceName)

            // 4. Release read model: current release version and revision.
            val releasesResponse = client.get("/api/hq/operations/releases") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }
            val releasesDto = releasesResponse.body<HqReleasesDto>()
            assertEquals(1, releasesDto.current.size)
            // The version is the first 12 characters of COLTER_RELEASE_SHA "abcdef1234567890". The
            // revision passes through unchanged.
            assertEquals("abcdef123456", releasesDto.current.single().version)
            assertEquals("colter-host-private--rev01", releasesDto.current.single().revision)

            // 5. Backup read model: restore is proven and the backup is not overdue.
            val backupResponse = client.get("/api/hq/operations/backup") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }
            val backupDto = backupResponse.body<HqBackupDto>()
            // Read from the backup service built over the temp directory. No backup is run in this
            // test before the read.
            assertTrue(backupDto.restoreProven)
            assertFalse(backupDto.overdue)

            // 6. Executive data contracts: no persistent inactive-runtime state after coordination readiness.
            val execsRaw = client.get("/api/hq/company/executives") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }.body<String>()
            // Parsed as raw JSON so the check does not depend on a DTO: exactly nine executives,
            // all OBSERVING, and no leftover inactive-runtime message in any entry.
            val execsJson = Json.parseToJsonElement(execsRaw).jsonArray
            assertEquals(9, execsJson.size)
            assertTrue(execsJson.all { it.jsonObject["runtimeStatus"]?.jsonPrimitive?.content == "OBSERVING" })
            assertTrue(execsJson.none { it.toString().contains("Executive runtime is INACTIVE") })

            // 7. Governed action: founder approves the test approval
            val approveResponse = client.post("/api/approvals/${seededApproval.id}/decide") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
                contentType(ContentType.Application.Json)
                // The decision body sends decision "APPROVED" for the approval seeded during
                // setup.
                setBody(DecideApprovalRequest(decision = "APPROVED", decisionBy = "Approved"))
            }
            assertEquals(HttpStatusCode.OK, approveResponse.status)

            // 8. Governed action: founder classifies action
            val classifyResponse = client.post("/api/security/actions/classify") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
                contentType(ContentType.Application.Json)
                // Low-risk internal draft for rhys in colter-hq, marked human-initiated. The
                // founder must get 200 from classification.
                setBody(ClassifyActionRequest(
                    executiveId = "rhys",
                    tenantId = "colter-hq",
                    actionType = "INTERNAL_DRAFT",
                    targetRef = "drafts/1",
                    payloadHash = "hash-1",
                    reason = "founder classification test",
                    humanInitiated = true,
                    requestedRisk = ActionRiskClass.LOW_RISK_INTERNAL
                ))
            }
            assertEquals(HttpStatusCode.OK, classifyResponse.status)

            // 9. Governed action: founder engages kill-switches
            val killSwitchResponse = client.post("/api/security/kill-switch/engage") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
                contentType(ContentType.Application.Json)
                // Engages OUTREACH_FREEZE for colter-hq only. The same body is replayed later with
                // customer and outsider tokens, which must fail.
                setBody(EngageKillSwitchRequest(switch = "OUTREACH_FREEZE", reason = "Routine governance drill", tenantIds = listOf("colter-hq")))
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
                // With no Authorization header the HQ routes reject before any handler runs.
                assertEquals(HttpStatusCode.Unauthorized, missing.status, "Missing token must 401 on $path")
                val invalid = client.get(path) { header(HttpHeaders.Authorization, "Bearer expired-or-invalid") }
                // An unknown bearer resolves to null in every stub, so it is treated the same as
                // no token.
                assertEquals(HttpStatusCode.Unauthorized, invalid.status, "Invalid token must 401 on $path")
            }
            val portalOnlyToken = client.get("/api/portal/ping") {
                header(HttpHeaders.Authorization, "Bearer customer-token")
            }
            // Shows the customer token itself is accepted on the portal family, so the 401s that
            // follow come from HQ scoping, not from a bad token.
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
                // The customer token has the OWNER role yet gets 401 on every listed HQ path: a
                // valid customer identity is not recognized as an HQ identity at all.
                assertEquals(HttpStatusCode.Unauthorized, response.status, "Customer token must fail closed on $path")
            }
            val customerKillSwitch = client.post("/api/security/kill-switch/engage") {
                header(HttpHeaders.Authorization, "Bearer customer-token")
                contentType(ContentType.Application.Json)
                setBody(EngageKillSwitchRequest(switch = "OUTREACH_FREEZE", reason = "attempt", tenantIds = listOf("colter-hq")))
            }
            // 401 rather than 403: the token is not recognized on this family, so the request
            // never gets as far as a membership decision.
            assertEquals(HttpStatusCode.Unauthorized, customerKillSwitch.status)

            // 11. A real workforce principal authenticates, but non-owner/outside tenants fail closed with 403.
            listOf(
                "/api/hq/home",
                "/api/hq/operations/cost",
                "/api/ops/costs",
                "/api/approvals/open"
            ).forEach { path ->
                val response = client.get(path) { header(HttpHeaders.Authorization, "Bearer outsider-token") }
                // 403 rather than 401: the outsider token authenticates, but the resolver finds no
                // colter-hq membership for that object id.
                assertEquals(HttpStatusCode.Forbidden, response.status, "Non-colter-hq workforce principal must fail closed with 403 on $path")
            }
            val outsiderKillSwitch = client.post("/api/security/kill-switch/engage") {
                header(HttpHeaders.Authorization, "Bearer outsider-token")
                contentType(ContentType.Application.Json)
                setBody(EngageKillSwitchRequest(switch = "OUTREACH_FREEZE", reason = "attempt", tenantIds = listOf("colter-hq")))
            }
            // The same membership refusal covers governed writes: kill-switch engage returns 403.
            assertEquals(HttpStatusCode.Forbidden, outsiderKillSwitch.status)
            val outsiderClassify = client.post("/api/security/actions/classify") {
                header(HttpHeaders.Authorization, "Bearer outsider-token")
                contentType(ContentType.Application.Json)
                setBody(ClassifyActionRequest(
                    executiveId = "rhys",
                    tenantId = "colter-hq",
                    actionType = "INTERNAL_DRAFT",
                    targetRef = "drafts/1",
                    payloadHash = "hash-1",
                    reason = "outsider test",
                    humanInitiated = true,
                    requestedRisk = ActionRiskClass.LOW_RISK_INTERNAL
                ))
            }
            // Classification is refused with 403 as well, even though the request body is
            // identical to the founder's in step 8.
            assertEquals(HttpStatusCode.Forbidden, outsiderClassify.status)

            // 12. A genuine staff-portal identity never reaches founder control data.
            val staffGood = client.get("/api/hq/staff/ping") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            // The staff identity is valid on its own family.
            assertEquals(HttpStatusCode.OK, staffGood.status)
            val staffOnControl = client.get("/api/hq/home") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            // A staff token on HQ control data is not recognized (401), the same outcome as the
            // customer token.
            assertEquals(HttpStatusCode.Unauthorized, staffOnControl.status)
            val staffOnOps = client.get("/api/ops/costs") {
                header(HttpHeaders.Authorization, "Bearer staff-token")
            }
            // The same refusal holds on the ops family.
            assertEquals(HttpStatusCode.Unauthorized, staffOnOps.status)
            // A doubled slash still reaches the staff route, so it takes staff tokens only.
            val founderOnStaff = client.get("/api//hq/staff/ping") {
                header(HttpHeaders.Authorization, "Bearer founder-token")
            }
            assertEquals(HttpStatusCode.Unauthorized, founderOnStaff.status)
        } finally {
            // Close the database before deleting its directory, so the file is no longer held open
            // when it is removed.
            db.close()
            tempDir.toFile().deleteRecursively()
        }
    }

    /**
     * Checks which tenant ids count as corporate, then compares the Axiom workspace read directly
     * for colter-internal with the one served over the founder route for colter-hq. It then checks
     * that reading colter-hq leaves colter-internal's counts unchanged and that a stray legacy
     * signal row does not add to the baseline signal set.
     */
    private suspend fun ApplicationTestBuilder.founderHqAxiomBaseline(test: FounderHqHostedRoutesSecurityTest) {
        val dir = java.nio.file.Files.createTempDirectory("founder-hq-axiom-baseline")
        val db = Database.open("$dir/app.db")
        try {
            // Accepted forms include a "tenant-" prefix, a "tnt-" prefix and surrounding spaces,
            // which are trimmed. An unrelated id, an empty string and null are all rejected.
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
            // Same founder-owner provisioning as the hosted scenario, passed positionally: tenant
            // id, display name, directory, owner object id, owner name.
            val bootstrap = InitialOwnerBootstrap(memberships, audit) { test.now }
            FounderHqMembershipProvisioner(memberships, bootstrap) { test.now }.provision(
                FounderHqMembershipConfig(
                    "colter-hq", "Example HQ",
                    test.entraTenantId, test.founderObjectId,
                    "Founder",
                ),
            )
            // This resolver sets fixedTenant only and allows just colter-hq.
            val founderHqResolver = ProductionTenantResolver(
                memberships, TenantIsolationGuard(setOf("colter-hq")),
                fixedTenant = true,
            )
            val hqAuthorizer = HqAccessAuthorizer.hosted(founderHqResolver, "colter-hq", audit, "sec-1.0")
            val rhys = RhysRevenueExecutiveService(db)
            val juno = JunoRelationshipExecutiveService(db, rhys)
            val orion = OrionIntelligenceExecutiveService(db, rhys, juno)
            val soren = SorenSecurityExecutiveService(db, SorenSecurityPlatformService())
            val axiom = AxiomTechnologyExecutiveService(db)
            // Only the founder token resolves, so the route check below has a single admitted
            // identity.
            val founderIdp = FounderHqHostedRoutesSecurityTest.StubIdp(
                mapOf(
                    "founder-token" to test.workforceHuman(test.founderObjectId, listOf(HumanRole.OWNER), true)
                )
            )

            // handleApi returns a pair whose second element is the JSON body. The call reads
            // colter-internal LIVE data before any route request is made.
            val internalPayload = kotlinx.serialization.json.Json.parseToJsonElement(
                axiom.handleApi("colter-internal", "founder", false, "GET", "/workspace", "LIVE", null).second,
            ).jsonObject
            assertEquals(22, internalPayload.getValue("components").jsonArray.size)
            assertEquals(8, internalPayload.getValue("qualitySignals").jsonArray.size)

            application {
                install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }) }
                routing {
                    // Customer and staff identity providers are null here. Only the founder
                    // provider is supplied.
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
                    // Only the Orion route family is mounted. The Axiom workspace route answers
                    // through it, since the Axiom service is passed in.
                    hqOrionRoutes({ orion }, hqAuthorizer, soren, axiom)
                }
            }

            val founderWorkspacePath = "/api/hq/axiom/workspace"
            val founderAuth = "Bearer founder-token"

            // prepareGet(...).execute() is used here to read status and text from the same
            // response.
            val wsResp = client.prepareGet(founderWorkspacePath) {
                header(HttpHeaders.Authorization, founderAuth)
            }.execute()
            assertEquals(HttpStatusCode.OK, wsResp.status)
            val wsJson = wsResp.bodyAsText()
            val ws = kotlinx.serialization.json.Json.parseToJsonElement(wsJson).jsonObject

            val components = ws.getValue("components").jsonArray
            // The colter-hq workspace has the same 22 components, including comp-services-host,
            // and no component id carries a "colter-hq:" prefix.
            assertEquals(22, components.size)
            assertTrue(components.any { it.jsonObject["componentId"]?.jsonPrimitive?.content == "comp-services-host" })
            assertFalse(components.any { it.jsonObject["componentId"]?.jsonPrimitive?.content?.startsWith("colter-hq:") == true })

            val signals = ws.getValue("qualitySignals").jsonArray
            val expectedBaselineSignalDimensions = setOf(
                "BUILD_AND_CI", "TEST_QUALITY", "SCHEMA_PARITY", "ARCHITECTURE",
                "RELEASE_READINESS", "RUNTIME_RELIABILITY", "OBSERVABILITY", "SECURITY_REMEDIATION",
            )
            // Exactly one signal per baseline dimension: the eight expected names, with no extras
            // and no duplicates.
            assertEquals(8, signals.size)
            assertEquals(expectedBaselineSignalDimensions, signals.map { it.jsonObject.getValue("dimension").jsonPrimitive.content }.toSet())

            val scorecardDimensions = ws.getValue("scorecard").jsonObject
                .getValue("dimensions").jsonArray
                .associate { it.jsonObject.getValue("dimension").jsonPrimitive.content to it.jsonObject }
            // Twelve scorecard dimensions: the eight baseline ones plus four with no signals. Both
            // groups must report UNKNOWN evidence freshness rather than a made-up age.
            assertEquals(12, scorecardDimensions.size)
            expectedBaselineSignalDimensions.forEach { dimension ->
                val obj = scorecardDimensions.getValue(dimension)
                // Each baseline dimension counts its one signal as healthy and none as unknown.
                assertEquals(1, obj.getValue("healthySignals").jsonPrimitive.content.toInt(), "Expected 1 healthy signal for $dimension")
                assertEquals(0, obj.getValue("unknownSignals").jsonPrimitive.content.toInt(), "Expected 0 unknown signals for $dimension")
                assertEquals("UNKNOWN", obj.getValue("evidenceFreshness").jsonPrimitive.content, "Expected honest UNKNOWN freshness for $dimension")
            }
            listOf("PERFORMANCE", "TECHNICAL_DEBT", "DEVELOPER_THROUGHPUT", "AI_RUNTIME_GOVERNANCE").forEach { dimension ->
                val obj = scorecardDimensions.getValue(dimension)
                // The four extra dimensions have no recorded signals of any kind.
                assertEquals(0, obj.getValue("healthySignals").jsonPrimitive.content.toInt(), "Expected 0 healthy signals for $dimension")
                assertEquals(0, obj.getValue("unknownSignals").jsonPrimitive.content.toInt(), "Expected 0 recorded signals for $dimension")
                assertEquals("UNKNOWN", obj.getValue("evidenceFreshness").jsonPrimitive.content, "Expected honest UNKNOWN freshness for $dimension")
            }

            val releaseState = ws.getValue("releaseState").jsonObject
            // Readiness comes out as READY.
            assertEquals("READY", releaseState.getValue("readinessVerdict").jsonPrimitive.content)

            val platformHealth = ws.getValue("platformHealth").jsonObject
            assertTrue(platformHealth.isNotEmpty())
            // platformHealth must be non-empty, and each of its values must be exactly "UNKNOWN".
            platformHealth.entries.forEach { (key, value) ->
                assertEquals("UNKNOWN", value.jsonPrimitive.content, "Expected honest UNKNOWN for $key")
            }
            val eclTech = ws.getValue("eclTechnicalPosture").jsonObject
            assertEquals("UNKNOWN", eclTech.getValue("eclPortalReadiness").jsonPrimitive.content)

            // colter-internal still has 22 components and 8 signals after colter-hq was read, so
            // reading colter-hq did not overwrite it.
            assertEquals(22, axiom.listComponents("colter-internal", "LIVE").size)

            assertEquals(8, axiom.listQualitySignals("colter-internal", "LIVE").size)
            // Removes all colter-hq signal rows, then records one legacy BUILD_INTEGRITY row, a
            // dimension outside the baseline set.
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
            // Re-reading colter-hq must again yield exactly the eight baseline dimensions. The
            // legacy BUILD_INTEGRITY row does not show up as a ninth signal or replace a baseline
            // one.
            val refreshedWorkspace = kotlinx.serialization.json.Json.parseToJsonElement(
                axiom.handleApi("colter-hq", "founder", false, "GET", "/workspace", "LIVE", null).second,
            ).jsonObject
            val refreshedSignals = refreshedWorkspace.getValue("qualitySignals").jsonArray
            assertEquals(8, refreshedSignals.size)
            assertEquals(expectedBaselineSignalDimensions, refreshedSignals.map { it.jsonObject.getValue("dimension").jsonPrimitive.content }.toSet())
        } finally {
            db.close()
            dir.toFile().deleteRecursively()
        }
    }

    /**
     * Owner and outsider tokens both name the same workforce directory. Admission is expected to
     * follow the stored colter-hq membership: the owner reaches settings, the tenant route and
     * data export, and the outsider, an operator-role non-member, gets 403 everywhere.
     */
    @Test
    fun `hosted staff routes and data export admit by the Founder HQ membership, not the token's directory`() = testApplication {
        val dir = Files.createTempDirectory("founder-hq-staff-membership")
        val db = Database.open("$dir/app.db")
        try {
            val audit = SecurityAuditService(db)
            val memberships = TenantMembershipRepository(db)
            // Provisions the founder as colter-hq owner, with the clock lambdas returning the
            // class's fixed `now`.
            FounderHqMembershipProvisioner(memberships, InitialOwnerBootstrap(memberships, audit) { now }) { now }
                .provision(FounderHqMembershipConfig("colter-hq", "Example HQ", entraTenantId, founderObjectId, "Founder"))
            // This resolver has both hostedMode and fixedTenant set and allows only colter-hq.
            val resolver = ProductionTenantResolver(memberships, TenantIsolationGuard(setOf("colter-hq")), hostedMode = true, fixedTenant = true)
            // The outsider carries OPERATOR, a stronger role than the viewer used earlier, to show
            // that a role alone does not admit a non-member.
            val idp = StubIdp(
                mapOf(
                    "owner" to workforceHuman(founderObjectId, listOf(HumanRole.OWNER)),
                    "outsider" to workforceHuman(outsiderObjectId, listOf(HumanRole.OPERATOR)),
                ),
            )
            // startBackgroundWork is false so the coordinator starts nothing in the background
            // during the test, and secureCookies is false for the plain-HTTP test client.
            val coordinator = AccountAuthCoordinator(
                EntraHostConfig("https://tenant.ciamlogin.com/tenant", "desktop-client", "https://control-plane.example.test"),
                InMemoryCredentialStore(), startBackgroundWork = false, secureCookies = false,
            )
            application {
                install(ContentNegotiation) { json(app.host.HostJson) }
                routing {
                    // protectRoutes inside the route block puts the token check on the
                    // /api/security subtree before the governance routes are added to it.
                    route("/api/security") {
                        protectRoutes(idp, securityAudit = audit)
                        // This governance overload takes memberships and the resolver. The
                        // data-export check below goes through it.
                        securityGovernanceRoutes(audit, KillSwitchRegistry(KillSwitchRepository(db)), memberships, resolver)
                    }
                    // Protection for the staff subtree is installed separately. The settings and
                    // tenant paths tested below sit under /api/hq/staff.
                    route("/api/hq/staff") { protectRoutes(idp, securityAudit = audit) }
                    staffControlPlaneRoutes(coordinator, FounderHqCompanySettingsService(memberships, audit), resolver)
                }
            }
            val settings = "/api/hq/staff/controlplane/founder-hq/settings/company"
            val tenantRoute = "/api/hq/staff/tenants/colter-hq/financial-control-centre"
            // Local helpers return only the status code, since the assertions check nothing else.
            suspend fun read(token: String, path: String) = client.get(path) { header(HttpHeaders.Authorization, "Bearer $token") }.status
            suspend fun export(token: String) = client.post("/api/security/data-export") {
                header(HttpHeaders.Authorization, "Bearer $token")
                contentType(ContentType.Application.Json)
                setBody("""{"tenantId":"colter-hq"}""")
            }.status
            // The owner's token names the workforce directory; the stored membership admits them to colter-hq
            // (the tenant route gets past its membership check to this coordinator's missing portal: 503).
            assertEquals(HttpStatusCode.OK, read("owner", settings))
            // The tenant route gives 503 for the owner, not 403, so the membership check passed.
            assertEquals(HttpStatusCode.ServiceUnavailable, read("owner", tenantRoute))
            assertEquals(HttpStatusCode.OK, export("owner"))
            // An operator-group token of a non-member is refused everywhere.
            assertEquals(HttpStatusCode.Forbidden, read("outsider", settings))
            assertEquals(HttpStatusCode.Forbidden, read("outsider", tenantRoute))
            assertEquals(HttpStatusCode.Forbidden, export("outsider"))
        } finally {
            db.close()
            dir.toFile().deleteRecursively()
        }
    }

    // ===== Azure Cost Management client tests =====

    @Test
    fun `AzureCostManagementService parses ActualCost, separates posted vs forecast, caches 15m, and fails honestly`() {
        // `now` is a var read by the clock lambda, so advancing it moves the service's clock
        // without rebuilding the service.
        var now = Instant.parse("2026-11-10T08:00:00Z")
        // Counts cost queries only. Token GETs are not counted, so the number shows how often the
        // cache was bypassed.
        var postCalls = 0

        // Each cost POST asserts that the body asks for ActualCost over MonthToDate. Rows total
        // 12.30 + 27.70 + 5.00 = 45.00 NZD.
        val exchange = AzureHttpExchange { req ->
            if (req.method == "GET") {
                // Managed identity token acquisition.
                AzureHttpExchange.Response(
                    status = 200,
                    body = """{"access_token":"tok-1"}""",
                )
            } else {
                postCalls++
                val jsonBody = req.body ?: ""
                // The MTD query uses ActualCost (posted cost).
                assertTrue(jsonBody.contains("\"ActualCost\""))
                assertTrue(jsonBody.contains("\"MonthToDate\""))
                AzureHttpExchange.Response(
                    status = 200,
                    body = """{
                          "properties": {
                            "columns": [
                              {"name": "Cost", "type": "Number"},
                              {"name": "ServiceName", "type": "String"},
                              {"name": "Currency", "type": "String"}
                            ],
                            "rows": [
                              [12.30, "SQL Database", "NZD"],
                              [27.70, "Container Apps", "NZD"],
                              [5.00, "Virtual Machines", "NZD"]
                            ]
                          }
                        }""",
                )
            }
        }

        // Subscription id plus managed-identity endpoint and header: the three variables this
        // service is given in every connected case in this file.
        val env = mapOf(
            "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-live-01",
            "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
            "IDENTITY_HEADER" to "hdr",
        )
        val service = AzureCostManagementService(envLookup = { env }, clock = { now }, httpExchange = exchange)

        val snap = service.snapshot()

        // Honest connected cost: posted MTD, run-rate, forecast.
        assertTrue(snap.azureCostKnown)
        assertEquals("CONNECTED", snap.azureConnectionStatus)
        // No action is required while the connection works.
        assertNull(snap.azureActionRequired)
        assertEquals("NZD", snap.azureCurrency)
        assertEquals(45.0, snap.azureMonthToDatePostedCost) // 12.30 + 27.70 + 5.00
        // Day 10 of 30 days: run-rate = total / 10.
        assertEquals(4.5, snap.azureDailyRunRateEstimate)
        // Forecast = 4.5 × 30 = 135.0, which equals 45.0 + 4.5 × 20 remaining days.
        assertEquals(135.0, snap.azureMonthEndForecastEstimate)
        // Rows arrive as SQL, Container Apps, VM and come back ordered by cost, largest first:
        // 27.70, 12.30, 5.00.
        assertEquals(listOf("Container Apps", "SQL Database", "Virtual Machines"), snap.azureByService.map { it.serviceName })
        // Virtual Machines, the cheapest and last row, is flagged as an unexpected charge both in
        // the summary list and on its service entry.
        assertTrue(snap.unexpectedResourceCharges.any { it.contains("Virtual Machines") })
        assertTrue(snap.azureByService.last().unexpectedCharge)
        assertEquals(1, postCalls) // first fetch hit Cost Management

        // Caching: a second snapshot within the TTL must not re-query Cost Management.
        now = now + 10.minutes
        val cached = service.snapshot()
        // After 10 minutes the cached snapshot must equal the first one in full, and the query
        // count stays at 1.
        assertEquals(snap, cached)
        assertEquals(1, postCalls)

        // After the TTL elapses, a fresh fetch is performed.
        now = now + 6.minutes
        // Now 16 minutes after the first fetch, past the 15-minute window, so a second cost query
        // is made.
        service.snapshot()
        assertEquals(2, postCalls)

        // Unconfigured: no subscription -> honest NOT_CONFIGURED, no fabricated spend.
        val notConfigured = AzureCostManagementService(
            envLookup = { emptyMap() },
            clock = { now },
        ).snapshot()
        assertFalse(notConfigured.azureCostKnown)
        assertEquals("NOT_CONFIGURED", notConfigured.azureConnectionStatus)
        assertNull(notConfigured.azureMonthToDatePostedCost)
        assertNull(notConfigured.azureDailyRunRateEstimate)
        assertNull(notConfigured.azureMonthEndForecastEstimate)

        // Permission denied (403): distinct PERMISSION_REQUIRED status + honest action.
        val deniedExchange = AzureHttpExchange { req ->
            if (req.method == "GET") {
                AzureHttpExchange.Response(200, """{"access_token":"tok"}""")
            } else {
                AzureHttpExchange.Response(
                    status = 403,
                    body = """{"error":{"code":"AuthorizationFailed"}}""",
                )
            }
        }
        // The token call succeeds but the cost query returns 403 AuthorizationFailed.
        val denied = AzureCostManagementService(
            envLookup = {
                mapOf(
                    "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-403",
                    "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
                    "IDENTITY_HEADER" to "hdr",
                )
            },
            clock = { now },
            httpExchange = deniedExchange,
        ).snapshot()
        assertFalse(denied.azureCostKnown)
        // A 403 maps to PERMISSION_REQUIRED, distinct from NOT_CONFIGURED. The action text names
        // the subscription id so an operator knows which scope needs access.
        assertEquals("PERMISSION_REQUIRED", denied.azureConnectionStatus)
        assertTrue(denied.azureActionRequired?.contains("sub-403") == true)
        assertNull(denied.azureMonthToDatePostedCost)
    }

    @Test
    fun `azure cost management daily granularity separates historical pre-cutover spend from post-cutover run rate and forecast`() {
        // Deterministic "today" = 2026-11-16 01:00 UTC in a 30-day month.
        val tmp = kotlin.io.path.createTempDirectory("founder-hq-daily-cost")
        val dbPath = "$tmp/app.db"
        val db = Database.open(dbPath)
        try {
            // The 16th of a 30-day month at 01:00, so the 15th is the last full day with data and
            // 15 days from the 16th through the 30th remain.
            val today = Instant.parse("2026-11-16T01:00:00Z")
            // Captured so the test can check that the outgoing query asked for Daily granularity.
            var capturedQueryBody: String? = null

            // Nov 1–13 at 45.00/day and Nov 14 at 49.70 are pre-cutover spend; Nov 15 (6.24) is post-cutover.
            val preCutoverRows = (1..13).joinToString(",\n") { day ->
                val ymd = "202611" + day.toString().padStart(2, '0')
                "[30.00, $ymd, \"Container Apps\", \"NZD\"], [15.00, $ymd, \"SQL Database\", \"NZD\"]"
            } + ",\n                [34.70, 20261114, \"Container Apps\", \"NZD\"],\n                [15.00, 20261114, \"SQL Database\", \"NZD\"]"

            // Unlike the month-to-date tests, the columns include UsageDate, so each row can be
            // placed on a day. That lets the service separate the days before and after the
            // cutover.
            val dailyJson = """{
              "properties": {
                "columns": [
                  {"name": "Cost", "type": "Number"},
                  {"name": "UsageDate", "type": "Number"},
                  {"name": "ServiceName", "type": "String"},
                  {"name": "Currency", "type": "String"}
                ],
                "rows": [
                  $preCutoverRows,
                  [4.10, 20261115, "Container Apps", "NZD"],
                  [2.14, 20261115, "SQL Database", "NZD"]
                ]
              }
            }"""

            val exchange = AzureHttpExchange { req ->
                if (req.method == "GET") {
                    AzureHttpExchange.Response(200, """{"access_token":"msi-token"}""")
                } else {
                    // Records the last cost query body. Only one snapshot is taken here before the
                    // check.
                    capturedQueryBody = req.body
                    AzureHttpExchange.Response(200, dailyJson)
                }
            }

            val costService = AzureCostManagementService(
                envLookup = {
                    mapOf(
                        "COLTER_AZURE_SUBSCRIPTION_ID" to "sub-daily-001",
                        "IDENTITY_ENDPOINT" to "http://127.0.0.1/msi/token",
                        "IDENTITY_HEADER" to "msi-secret",
                    )
                },
                clock = { today },
                httpExchange = exchange,
            )

            val snap = costService.snapshot()

            // The query must ask for Daily granularity.
            assertTrue(capturedQueryBody?.contains("\"granularity\":\"Daily\"") == true)

            assertTrue(snap.azureCostKnown)
            assertEquals("CONNECTED", snap.azureConnectionStatus)
            assertEquals("NZD", snap.azureCurrency)
            // MTD posted total = 13*45.00 + 49.70 + 6.24 = 640.94
            assertEquals(640.94, snap.azureMonthToDatePostedCost)
            // Historical pre-cutover = 13*45.00 + 49.70 = 634.70
            assertEquals(634.70, snap.azureHistoricalPreCutoverPostedCost)
            // Post-cutover = 4.10 + 2.14 = 6.24
            assertEquals(6.24, snap.azurePostCutoverPostedCost)
            // Only one day (the 15th) is post-cutover, so the run rate is that day's whole total,
            // 4.10 + 2.14 = 6.24, not the month-to-date average.
            assertEquals(6.24, snap.azureDailyRunRateEstimate)
            // Steady state = 6.24 * 30 = 187.2
            assertEquals(187.2, snap.azureSteadyStateMonthlyEstimate)
            // Month-end forecast = MTD + run-rate * 15 remaining days = 640.94 + 6.24*15 = 734.54
            assertEquals(734.54, snap.azureMonthEndForecastEstimate)

            // Audit service over the temp database, needed by the operations query service.
            val audit = SecurityAuditService(db)
            val attachmentsDir = tmp.resolve("attachments").toFile().also { it.mkdirs() }

            // The same authenticated snapshot flows through Operations Cost and HQ Cost and labels all four.
            val hqQuery = OperationsQueryService(
                releases = OpsReleaseRepository(db),
                backupService = BackupService(
                    db = db,
                    storageGovernanceService = StorageGovernanceService(
                        db = db,
                        attachmentRepository = AttachmentRepository(db),
                        providerRepository = ProviderRepository(db),
                        dataDir = tmp.toString(),
                        attachmentDir = attachmentsDir.absolutePath,
                        dbPath = dbPath,
                    ),
                    dataDir = tmp.toString(),
                    dbPath = dbPath,
                    attachmentDir = attachmentsDir.absolutePath,
                ),
                modelEconomics = ModelEconomicsService(CommercialLedgerRepository(db)),
                denialOfWalletService = DenialOfWalletService(emptyMap(), DenialOfWalletService.DoWConfig()),
                securityAuditService = audit,
                azureCostService = costService,
                counterSource = { 12L },
                hostedDeployment = true,
            )

            // The operations view must carry the same six figures as the service snapshot, with
            // each figure labelled in both the notes and the measurement note.
            val opsCost = hqQuery.operationsCost("colter-hq")
            assertEquals(640.94, opsCost.azureMonthToDatePostedCost)
            assertEquals(634.70, opsCost.azureHistoricalPreCutoverPostedCost)
            assertEquals(6.24, opsCost.azurePostCutoverPostedCost)
            assertEquals(6.24, opsCost.azureDailyRunRateEstimate)
            assertEquals(187.2, opsCost.azureSteadyStateMonthlyEstimate)
            assertEquals(734.54, opsCost.azureMonthEndForecastEstimate)
            // Labels are checked by substring, one per measured quantity. Run rate and forecast
            // must appear in the same note.
            assertTrue(opsCost.notes.any { it.contains("HISTORICAL_POSTED_COST") })
            assertTrue(opsCost.notes.any { it.contains("POST_CUTOVER_POSTED_COST") })
            assertTrue(opsCost.notes.any { it.contains("CURRENT_RUN_RATE") && it.contains("MONTH_END_FORECAST") })
            assertTrue(opsCost.costMeasurementNote.contains("HISTORICAL_POSTED_COST"))
            assertTrue(opsCost.costMeasurementNote.contains("POST_CUTOVER_POSTED_COST"))
            assertTrue(opsCost.costMeasurementNote.contains("CURRENT_RUN_RATE"))
            assertTrue(opsCost.costMeasurementNote.contains("MONTH_END_FORECAST"))

            // HQ Cost gets the same labelled fields (same source of truth).
            val hqCost = hqQuery.cost("colter-hq")
            // The HQ cost view is built from the same service, and its notes must carry the
            // historical and forecast labels together in one entry.
            assertTrue(hqCost.notes.any { it.contains("HISTORICAL_POSTED_COST") && it.contains("MONTH_END_FORECAST") })
        } finally {
            // Close the database before deleting the temp directory that holds it.
            db.close()
            tmp.toFile().deleteRecursively()
        }
    }
}
