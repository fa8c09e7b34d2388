package app.host

import app.host.account.accountAuthRoutes
import app.host.attachment.attachmentRoutes
import app.host.commercial.commercialProofRoutes
import app.host.conversation.conversationRoutes
import app.host.orchestration.instructionExecutionRoutes
import app.host.session.approvalRoutes
import app.host.governance.installHostRoutes
import app.host.security.securityGovernanceRoutes
import app.host.security.securityActionRoutes
import app.host.security.founderHqAuthRoutes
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

/** Starts the host on `APP_HOST`:`APP_PORT` (default 127.0.0.1:8080). */
fun main() {
    val host = System.getenv("APP_HOST") ?: "127.0.0.1"
    val port = System.getenv("APP_PORT")?.toIntOrNull() ?: 8080
    if (!HostRuntime.claimDataDir()) {
        System.err.println("Data folder ${HostRuntime.dataDir} is already in use by another host instance")
        exitProcess(1)
    }
    HostRuntime.database
    // Hosted identity: a hosted start with unsafe or incomplete identity settings does not serve at all.
    if (HostRuntime.hostedMode) {
        try {
            HostRuntime.startHostedIdentity()
        } catch (e: app.host.security.HostedIdentityConfigurationException) {
            System.err.println("Hosted start refused: ${e.message}")
            exitProcess(1)
        }
    }
    embeddedServer(CIO, host = host, port = port) { module() }.start(wait = true)
}

/** JSON for every route: unknown keys are ignored and defaults written, as the clients expect. */
val HostJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Content negotiation and every route of the host. */
fun Application.module() {
    install(ContentNegotiation) { json(HostJson) }
    routing {
        healthRoutes()
        approvalRoutes(HostRuntime.approvalService)
        uiPreferencesRoutes(HostRuntime.uiPreferencesRepository)
        conversationRoutes(
            HostRuntime.conversationService, HostRuntime.quickChatRunRepository, HostRuntime.quickChatRuntime, HostRuntime.attachmentService,
            replies = { conversationId, messageId, key -> HostRuntime.agentResponseRuntime.start(conversationId, messageId, null, key) },
        )
        attachmentRoutes(HostRuntime.attachmentService)
        instructionExecutionRoutes(HostRuntime.instructionExecutionService)
        diagnosticsRoutes(
            HostRuntime.providerRepository, HostRuntime.agentDefinitionRepository, HostRuntime.conversationRepository,
            HostRuntime.skillRepository, HostRuntime.remoteRuntime, HostRuntime.sessionId, HostRuntime.dataDir.path,
        )
    }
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
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
            securityGovernanceRoutes(HostRuntime.securityAuditService, HostRuntime.killSwitchRegistry, HostRuntime.tenantMembershipRepository)
        }
    }
    // Account: the desktop's sign-in, sign-out and billing routes.
    routing { accountAuthRoutes(HostRuntime.accountAuthCoordinator, isLocalHost = !HostRuntime.hostedMode) }
    // Commercial: proof registry and backup drill, for a signed-in human.
    routing {
        route("/api/commercial") {
            protectRoutes(null, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, hosted = HostRuntime.hostedMode)
            commercialProofRoutes(HostRuntime.commercialProofService, HostRuntime.commercialBackupService, HostRuntime.commercialBackupDir)
        }
    }
    // Security actions: classify -> approve -> execute, on a branch of their own behind the same audited sign-in.
    routing {
        createChild(SecurityActionsBranch).apply {
            protectRoutes(HostRuntime.identityProvider, HostRuntime.bootstrapToken, HostRuntime.securityAuditService, HostRuntime.SECURITY_POLICY_VERSION, HostRuntime.hostedMode)
            securityActionRoutes(HostRuntime.securityPolicyEngine, HostRuntime.multiAgentGuard, HostRuntime.securityAuditService)
        }
    }
    // Hosted identity: the public Founder HQ sign-in configuration (disabled when not configured).
    routing { founderHqAuthRoutes(HostRuntime.founderHqAuthConfig) }
}

/** Matches every path and consumes none, so `protectRoutes` guards only the action routes below it. */
private object SecurityActionsBranch : io.ktor.server.routing.RouteSelector() {
    override suspend fun evaluate(context: io.ktor.server.routing.RoutingResolveContext, segmentIndex: Int) =
        io.ktor.server.routing.RouteSelectorEvaluation.Transparent
    override fun toString() = "(security actions)"
}
