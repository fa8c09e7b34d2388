package app.host.security

import app.host.InjectedPrincipalKey
import app.host.persistence.Database
import app.host.protectRoutes
import app.shared.domain.ActionRiskClass
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.ClassifiedAction
import app.shared.domain.ProposedAction
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.util.AttributeKey
import java.nio.file.Files
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

private suspend fun ApplicationTestBuilder.securityActionRouteTestBoot2(
    prepare: (SqliteApprovalBindingStore) -> Unit,
    block: suspend (HttpClient, SecurityAuditService) -> Unit,
    principal: AuthenticatedHuman?,
) {
    // Each call gets a fresh temporary directory, so the database file starts empty and separate
    // test runs never share approval or audit rows.
    val tempDir = Files.createTempDirectory("colter-secaction")
    val db = Database.open("$tempDir/app.db")
    val audit = SecurityAuditService { db.withConnection { it } }
    val store = SqliteApprovalBindingStore { db.withConnection { it } }
    // Bindings must be seeded before the engine is built, because the engine reads them through
    // the store as its approval overlay.
    prepare(store)
    val engine = DeterministicPolicyEngine(
        approvalStore = store,
        policyVersion = "sec-1.0-test",
    )
    val guard = MultiAgentGuard(engine)
    application {
        install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }) }
        routing {
            // The principal is stored under a fixed attribute key only when one is given; a null
            // principal leaves requests unauthenticated.
            principal?.let { attributes.put(AttributeKey<SecurityPrincipal>("app.host.test.securityPrincipal"), SecurityPrincipal(it)) }
            protectRoutes(null)
            securityActionRoutes(engine, guard, audit)
        }
    }
    val client = createClient {
        // The client's JSON settings match the server's, including the "kind" discriminator, so
        // polymorphic bodies decode on both sides.
        install(ClientContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }) }
    }
    block(client, audit)
    // The database is closed before the directory is deleted.
    db.close()
    // The directory still holds the database file, so it must be removed with its contents.
    tempDir.toFile().deleteRecursively()
}

/**
 * The security action routes on [store] and [audit] behind `protectRoutes`, with [principal]
 * admitted as the caller (null leaves every request unauthenticated). The engine reads approvals
 * through [store], so bindings seeded there before the first request are visible to the routes.
 */
internal fun Application.securityTestModule(
    principal: AuthenticatedHuman?,
    store: SqliteApprovalBindingStore,
    audit: SecurityAuditService,
) {
    val engine = DeterministicPolicyEngine(approvalStore = store, policyVersion = "sec-1.0-test")
    val guard = MultiAgentGuard(engine)
    install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true; classDiscriminator = "kind" }) }
    routing {
        principal?.let { attributes.put(InjectedPrincipalKey, SecurityPrincipal(it)) }
        protectRoutes(null, securityAudit = audit, policyVersion = "sec-1.0-test")
        securityActionRoutes(engine, guard, audit)
    }
}

/**
 * A policy engine of the client's own, fixed at [instant]: it classifies exactly as the server
 * would, but nothing it issues is known to the server.
 */
internal fun policySnapshotAt(instant: String): DeterministicPolicyEngine =
    DeterministicPolicyEngine(SqliteApprovalBindingStore.inMemory(), "sec-1.0-test", nowProvider = { Instant.parse(instant) })

/** Classifies an internal action under [capabilityId] in [tenantId], as a client could on its own. */
internal fun DeterministicPolicyEngine.classifyAction(
    tenantId: String,
    riskClass: ActionRiskClass,
    reversible: Boolean,
    capabilityId: String,
): ClassifiedAction = classify(
    ProposedAction(
        executiveId = "exec-cfo",
        tenantId = tenantId,
        actionType = capabilityId,
        target = "repo/colter#main",
        contentHash = "sha256:abc",
        justificationRef = "client-side classification",
        reversibilitySignal = reversible,
        actionClassRequested = riskClass,
        createdAt = now(),
    ),
)
