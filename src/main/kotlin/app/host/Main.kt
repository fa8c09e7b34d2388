package app.host

import app.host.account.accountAuthRoutes
import app.host.account.requireApplicationAccount
import app.host.api.RateLimitDefaults
import app.host.api.configureRateLimiting
import app.host.api.installErrorHandling
import app.host.observe.observeRoutes
import app.host.observe.shadowRoutes
import app.host.account.staffControlPlaneRoutes
import app.host.account.hostedPortalRoutes
import app.host.license.licenseRoutes
import app.host.attachment.attachmentRoutes
import app.host.commercial.agentStoreRoutes
import app.host.commercial.commercialBusinessRoutes
import app.host.commercial.commercialProofRoutes
import app.host.commercial.calderWorkspaceRoutes
import app.host.commercial.executiveOperatingSystemRoutes
import app.host.conversation.conversationRoutes
import app.host.document.chatDocumentRoutes
import app.host.orchestration.instructionExecutionRoutes
import app.host.orchestration.instructionQuestionRoutes
import app.host.agent.agentRoutes
import app.host.session.sessionRoutes
import app.host.mentalthinking.mentalThinkingRoutes
import app.host.session.approvalRoutes
import app.host.delivery.deliveryRoutes
import app.host.governance.installHostRoutes
import app.host.security.securityGovernanceRoutes
import app.host.security.securityActionRoutes
import app.host.security.customerNativeAuthRoutes
import app.host.security.founderHqAuthRoutes
import app.host.web.hostedWebRoutes
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlin.system.exitProcess
import app.host.executive.executiveRecommendationRoutes
import app.host.hq.hqOrionRoutes
import app.host.hq.hqRoutes
import app.host.hq.companyOperatingRoutes
import app.host.hq.hostedApprovalGovernanceRoutes
import app.host.hq.hqCommandRoutes
import app.host.hq.hqControlRoutes
import app.host.hq.hqCoordinationRoutes
import app.host.hq.hqExecutiveTeamRoutes
import app.host.hq.hqJunoRoutes
import app.host.hq.hqRhysRoutes
import app.host.institution.institutionRoutes
import app.host.ops.opsShortRoutes

/** Starts the host on `APP_HOST`:`APP_PORT` (default 127.0.0.1:8080). */
fun main() {
    val host = System.getenv("APP_HOST") ?: "127.0.0.1"
    // A port that is not a whole number falls back to 8080 without warning.
    val port = System.getenv("APP_PORT")?.toIntOrNull() ?: 8080
    // Delivery: a standalone delivery host is chosen by its run root and repository settings.
    val deliveryRoot = System.getenv("COLTER_DELIVERY_ROOT")
    val deliveryRepository = System.getenv("COLTER_DELIVERY_REPOSITORY")
    // Both variables must be set. One alone leaves delivery unconfigured.
    if (deliveryRoot != null && deliveryRepository != null) HostRuntime.configureStandaloneDelivery(deliveryRoot, deliveryRepository)
    // The claim comes before the database is touched, so a second instance exits with status 1
    // without opening it.
    if (!HostRuntime.claimDataDir()) {
        System.err.println("Data folder ${HostRuntime.dataDir} is already in use by another host instance")
        exitProcess(1)
    }
    // The value is discarded. The read is kept so the database is set up here, before the daemon
    // and the routes.
    HostRuntime.database
    // Delivery: the daemon runs when delivery is configured.
    HostRuntime.startDeliveryDaemon()
    // Hosted identity: a hosted start with unsafe or incomplete identity settings does not serve at all.
    if (HostRuntime.hostedMode) {
        try {
            // Only the identity configuration exception is turned into a refusal. Any other
            // failure propagates.
            HostRuntime.startHostedIdentity()
        } catch (e: app.host.security.HostedIdentityConfigurationException) {
            System.err.println("Hosted start refused: ${e.message}")
            exitProcess(1)
        }
    }
    // --- module platform ---: the module catalogue is seeded at every start.
    HostRuntime.seedModuleCatalogue()
    // --- executive ---
    // The company operating system brings the canonical executive team in at every start.
    HostRuntime.companyOperatingSystemService
    // Company coordination (COLTER's objective intake) opens once its startup gates pass.
    HostRuntime.openCompanyCoordination()
    // wait = true blocks main until the server stops.
    embeddedServer(CIO, host = host, port = port) { module() }.start(wait = true)
}

/** JSON for every route: unknown keys are ignored and defaults written, as the clients expect. */
val HostJson = Json {
    // Extra fields from clients do not fail decoding.
    ignoreUnknownKeys = true
    // Fields still at their default values are written, not omitted.
    encodeDefaults = true
}

/** Content negotiation and every route of the host. */
fun Application.module() {
    // The same HostJson instance that JsonProtocol.json returns.
    install(ContentNegotiation) { json(HostJson) }
    install(io.ktor.server.websocket.WebSockets)
    // Failures answer JSON errors, and each client address is rate limited.
    installErrorHandling()
    configureRateLimiting(RateLimitDefaults())
    // Who may act as Founder HQ staff: the membership store on a hosted host, the local owner otherwise.
    val hqAccess = if (HostRuntime.hostedMode) HostRuntime.hostedHqAccessAuthorizer else app.host.hq.HqAccessAuthorizer.local()
    routing {
        // Desktop account gates: a local host serves its API and realtime events to the signed-in account only.
        if (!HostRuntime.hostedMode) {
            requireApplicationAccount(HostRuntime.accountAuthCoordinator)
            realtimeRoutes(HostRuntime.broadcaster, HostRuntime.accountAuthCoordinator)
        }
        healthRoutes()
        // A hosted host decides approvals as the signed-in HQ staff member (hostedApprovalGovernanceRoutes below).
        if (!HostRuntime.hostedMode) approvalRoutes(HostRuntime.approvalService)
        // A delivery host: the operator continues ended runs and renews refused decisions beside the approvals.
        runCatching { HostRuntime.deliveryOrchestrator }.getOrNull()?.let { deliveryRoutes(it) }
        uiPreferencesRoutes(HostRuntime.uiPreferencesRepository)
        conversationRoutes(
            HostRuntime.conversationService, HostRuntime.quickChatRunRepository, HostRuntime.quickChatRuntime, HostRuntime.attachmentService,
            replies = { conversationId, messageId, key -> HostRuntime.agentResponseRuntime.start(conversationId, messageId, null, key) },
            // Executive chat: options, consented joins and governed replies on the same runtime.
            executiveService = HostRuntime.executiveChatService,
        )
        // Executive chat: documents saved from chats.
        chatDocumentRoutes(HostRuntime.chatDocumentService)
        attachmentRoutes(HostRuntime.attachmentService)
        instructionExecutionRoutes(HostRuntime.instructionExecutionService)
        // Agents, work sessions, shared memory and agents' questions, acting as the local operator (a local host only).
        if (!HostRuntime.hostedMode) {
            agentRoutes(HostRuntime.agentService)
            sessionRoutes(HostRuntime.sessionService, HostRuntime.commitCheckpointService, HostRuntime.conflictResolutionService)
            mentalThinkingRoutes(HostRuntime.mentalThinkingService, HostRuntime.compactionService)
            instructionQuestionRoutes(
                HostRuntime.orchestrationService, HostRuntime.orchestrationRepository, HostRuntime.instructionRepository,
                HostRuntime.conversationRepository, HostRuntime.clarificationCoordinator,
            )
        }
        diagnosticsRoutes(
            HostRuntime.providerRepository, HostRuntime.agentDefinitionRepository, HostRuntime.conversationRepository,
            HostRuntime.skillRepository, HostRuntime.remoteRuntime, HostRuntime.sessionId, HostRuntime.dataDir.path,
        )
    }
    // Installed on the Application, outside a routing block, with no principal.
    installHostRoutes(
        principal = null,
        storageGovernanceService = HostRuntime.storageGovernanceService,
        backupService = HostRuntime.backupService,
        durableStorageService = HostRuntime.durableStorageService,
        hostedMode = HostRuntime.hostedMode,
        bootstrapToken = HostRuntime.bootstrapToken,
    )
    routing {
        route("/api/security") {
            // The guard is on the /api/security node, so it covers the governance routes declared
            // inside that block.
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
            // A hosted host's data export is for the Founder HQ tenant's members by the membership store.
            securityGovernanceRoutes(
                HostRuntime.securityAuditService, HostRuntime.killSwitchRegistry, HostRuntime.tenantMembershipRepository,
                if (HostRuntime.hostedMode) HostRuntime.hostedFounderHqTenantResolver else null,
            )
        }
    }
    // Account: the desktop's sign-in, sign-out and billing routes; Founder HQ staff routes behind the audited sign-in.
    if (!HostRuntime.hostedMode) {
        routing {
            accountAuthRoutes(
                HostRuntime.accountAuthCoordinator,
                nativeCustomerRegistrationEnabled = System.getenv("COLTER_ACCOUNT_NATIVE_REGISTRATION_ENABLED") == "true",
            )
        }
    }
    routing {
        // Ktor reuses a child route whose selector is equal. Routes declared later under the same
        // path go through this guard even when installed from the root.
        route("/api/hq/staff") {
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
        }
        // Installed beside the guarded node, not inside it. Only its paths under /api/hq/staff
        // resolve through the guard.
        staffControlPlaneRoutes(
            HostRuntime.accountAuthCoordinator, HostRuntime.founderHqCompanySettingsService,
            if (HostRuntime.hostedMode) HostRuntime.hostedFounderHqTenantResolver else null,
        )
    }
    // Commercial: proof registry, backup drill and the executive operating system, for a signed-in human.
    routing {
        // The guard covers all four route families declared in this block.
        route("/api/commercial") {
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
            commercialProofRoutes(HostRuntime.commercialProofService, HostRuntime.commercialBackupService, HostRuntime.commercialBackupDir)
            executiveOperatingSystemRoutes(HostRuntime.executiveOperatingSystemService)
            calderWorkspaceRoutes(HostRuntime.calderPortalService, HostRuntime.financeImportService, HostRuntime.calderBaselineAnalysisService)
            // The operating company's own customers, subscriptions, decisions and ledgers: its owner or HQ staff only.
            commercialBusinessRoutes(
                hqAccess,
                HostRuntime.commercialCustomerService, HostRuntime.executiveInstanceCommerceService, HostRuntime.commercialDecisionService,
                HostRuntime.roiLedgerService, HostRuntime.pricingExperimentService, HostRuntime.accountAuthCoordinator::billingState,
                HostRuntime.infrastructureService, HostRuntime.benchmarkService, HostRuntime.humanDependencyService, HostRuntime.executiveEvolutionService,
            )
        }
        // The institution's mission cells: the operating company's own business, its owner or HQ staff only.
        route("/api/institution") {
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
            institutionRoutes(
                hqAccess,
                HostRuntime.companyCompiler, HostRuntime.genomeService, HostRuntime.missionCellRuntime,
            )
        }
    }
    // Security actions: classify -> approve -> execute, on a branch of their own behind the same audited sign-in.
    routing {
        // The branch consumes no path segment. The guard therefore wraps only the routes added to
        // this child, not its siblings under the root.
        createChild(SecurityActionsBranch).apply {
            // Unlike the other guards, this one also receives the security policy version, passed
            // positionally.
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, HostRuntime.SECURITY_POLICY_VERSION, HostRuntime.hostedMode)
            securityActionRoutes(
                HostRuntime.securityPolicyEngine, HostRuntime.multiAgentGuard, HostRuntime.securityAuditService,
                if (HostRuntime.hostedMode) HostRuntime.hostedFounderHqTenantResolver else null, HostRuntime.workItemExecutorService,
            )
        }
    }
    // Executive: company facts, recommendations and their stored outputs, for signed-in humans.
    routing {
        executiveRecommendationRoutes(HostRuntime.executiveRecommendationService, HostRuntime.executiveOutputRetrievalService, HostRuntime.companyRealityFinanceService) {
            protectRoutes(null, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
        }
    }
    // Ops routes: /api/hq/operations behind the audited sign-in; containment needs a step-up.
    routing {
        route("/api/hq/operations") {
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
        }
        app.host.ops.opsRoutes(
            this, HostRuntime.operationalHealthService, HostRuntime.notificationService, HostRuntime.supportService,
            HostRuntime.incidentService, HostRuntime.operationsQueryService, HostRuntime.securityAuditService,
            // Founder HQ: a hosted host admits the Founder HQ tenant's staff by their stored membership.
            access = hqAccess,
            stepUps = HostRuntime.localStepUpService,
            releases = app.host.ops.OpsReleaseRepository(HostRuntime.database),
        )
    }
    // Observe: Observe cycles and Shadow runs for the signed-in caller's tenant.
    routing {
        route("/api/observe") {
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
            observeRoutes(HostRuntime.liveObserveService)
        }
        route("/api/shadow") {
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
            shadowRoutes(HostRuntime.nettstayShadowService)
        }
    }
    // Licence: the gate's verdict on paid work, for a signed-in human.
    routing {
        route("/api/license") {
            // The account coordinator and native customer resolver are given only on a local host.
            // A hosted host passes null for both.
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode,
                // --- cold boot ---: the desktop's signed-in customer, vouched for by the account authority or, offline, its lease.
                accountAuthCoordinator = if (HostRuntime.hostedMode) null else HostRuntime.accountAuthCoordinator,
                nativeCustomerPrincipalResolver = if (HostRuntime.hostedMode) null else HostRuntime.nativeCustomerPrincipalResolver)
        }
        // Declared beside /api/license rather than inside it. Only its paths under that prefix
        // reach the guard.
        licenseRoutes(HostRuntime.commercialGate)
    }
    // --- enterprise agent runtime ---
    // The enterprise routes (installed with the account routes) run agents on the host's model runtime.
    HostRuntime.enterpriseAgentRuntime
    // --- agent store ---
    // The desktop's agent store, acting for the signed-in account like the account routes (a local host only).
    if (!HostRuntime.hostedMode) {
        routing {
            agentStoreRoutes(
                HostRuntime.accountAuthCoordinator, HostRuntime.agentStoreExecutionGate, HostRuntime.agentStoreApiConfig.prodActivated,
            )
        }
    }
    // --- hosted ---
    // A hosted host also serves the customer portal's sign-in settings and native sign-in relay, admits
    // each realm's tokens only on its own routes (the workforce directory serves Founder HQ and staff),
    // and serves the web app when COLTER_WEB_DIST_DIR is set.
    if (HostRuntime.hostedMode) {
        routing {
            // HostRuntime.identityProvider is passed twice, for the staff control plane and for
            // Founder HQ. If it is null, the config route reports staffOnlyMode.
            hostedPortalAuthRoutes(
                HostRuntime.founderHqAuthConfig, HostRuntime.customerPortalAuthConfig, HostRuntime.customerPortalIdentityProvider, HostRuntime.identityProvider,
                HostRuntime.securityAuditService, HostRuntime.SECURITY_POLICY_VERSION, HostRuntime.identityProvider,
            )
            // Receives the same customer portal settings as the sign-in routes above.
            customerNativeAuthRoutes(HostRuntime.customerPortalAuthConfig, HostRuntime.customerNativeAuthUpstream)
            // The customer portal's sign-outs and its calls forwarded to the account control plane.
            hostedPortalRoutes(HostRuntime.accountAuthCoordinator)
            // Without customer portal settings, the web app is served with the public UI turned
            // off.
            HostRuntime.webDistDir?.let { hostedWebRoutes(it, servePublicWebUi = HostRuntime.customerPortalAuthConfig != null) }
        }
    } else {
        // On a local host, staffOnlyMode keeps its default.
        routing { founderHqAuthRoutes(HostRuntime.founderHqAuthConfig) }
    }
    // --- founder hq ---
    // A hosted host serves Founder HQ's executive reads to the staff of the Founder HQ tenant, behind the
    // hosted realm dispatch above (workforce tokens only).
    if (HostRuntime.hostedMode) {
        routing {
            // Every HQ family below gets the same hosted authorizer, so all of them follow one
            // membership check.
            hqRoutes(HostRuntime.hqReadService, HostRuntime.hostedHqAccessAuthorizer)
            // The service is passed as a lambda, so HostRuntime is read when a route calls it, not
            // at install.
            hqOrionRoutes(
                { HostRuntime.orionIntelligenceExecutiveService }, HostRuntime.hostedHqAccessAuthorizer,
                HostRuntime.sorenSecurityExecutiveService, HostRuntime.axiomTechnologyExecutiveService,
            )
            // The other HQ families: RHYS and JUNO, the company operating system, COLTER's command desk,
            // the operations short forms and the approval inbox, all for the Founder HQ tenant's staff.
            hqRhysRoutes({ HostRuntime.rhysRevenueExecutiveService }, HostRuntime.hostedHqAccessAuthorizer)
            hqJunoRoutes({ HostRuntime.junoRelationshipExecutiveService }, HostRuntime.hostedHqAccessAuthorizer)
            companyOperatingRoutes({ HostRuntime.companyOperatingSystemService }, HostRuntime.hostedHqAccessAuthorizer)
            hqCommandRoutes(HostRuntime.colterOperatingService, HostRuntime.hostedHqAccessAuthorizer)
            // Founder HQ's writes: the Conductor's executive freeze and operating levels, and company coordination.
            hqControlRoutes(HostRuntime.conductorOperatingEngine, HostRuntime.hostedHqAccessAuthorizer, HostRuntime.securityAuditService)
            hqCoordinationRoutes(HostRuntime.companyCoordinationService, HostRuntime.hostedHqAccessAuthorizer)
            hqExecutiveTeamRoutes(
                HostRuntime.promptLibraryGovernanceService, HostRuntime.operatingCadenceService, { HostRuntime.executiveRuntimeCertificationService },
                HostRuntime.evidenceLinkingService, HostRuntime.executiveRepository, HostRuntime.prospectRegistryService, HostRuntime.hostedHqAccessAuthorizer,
            )
            opsShortRoutes(HostRuntime.operationalHealthService, HostRuntime.operationsQueryService, HostRuntime.hostedHqAccessAuthorizer)
            hostedApprovalGovernanceRoutes(HostRuntime.approvalService, HostRuntime.hostedHqAccessAuthorizer)
        }
    }
}

/** Matches every path and consumes none, so `protectRoutes` guards only the action routes below it. */
private object SecurityActionsBranch : io.ktor.server.routing.RouteSelector() {
    /**
     * Transparent: the selector matches at any segment index and leaves segmentIndex unchanged.
     */
    override suspend fun evaluate(context: io.ktor.server.routing.RoutingResolveContext, segmentIndex: Int) =
        io.ktor.server.routing.RouteSelectorEvaluation.Transparent
    /**
     * This text is what route-tree listings show for the branch.
     */
    override fun toString() = "(security actions)"
}
