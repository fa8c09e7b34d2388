package app.host.security

import app.host.persistence.Database
import app.host.protectRoutes
import app.shared.domain.AuthenticatedHuman
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.util.AttributeKey
import java.nio.file.Files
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
        approvalOverlay = store,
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
