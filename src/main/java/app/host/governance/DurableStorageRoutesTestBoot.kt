package app.host.governance

import app.host.protectRoutes
import app.host.backup.BackupService
import app.shared.domain.AuthenticatedHuman
import io.ktor.client.HttpClient
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.Routing
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.util.AttributeKey
import kotlinx.serialization.json.Json

/**
 * Boots the test application with JSON content negotiation and the storage
 * routes, then runs [block] with a client that speaks the same JSON format.
 */
internal suspend fun ApplicationTestBuilder.bootDurableStorage(
    block: suspend (HttpClient) -> Unit,
    principal: AuthenticatedHuman?,
    test: DurableStorageRoutesTest,
    durableStorageService: DurableStorageService,
    hostedMode: Boolean,
) {
    application {
        install(ContentNegotiation) {
            // The server and client Json configs must match: with the "kind" discriminator,
            // polymorphic bodies encoded by one side only decode on the other if both use the same
            // key.
            json(Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                classDiscriminator = "kind"
            })
        }
        routing {
            configureStorageRoutes(principal, test, durableStorageService, hostedMode)
        }
    }

    val client = createClient {
        install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation) {
            json(Json {
                encodeDefaults = true
                ignoreUnknownKeys = true
                classDiscriminator = "kind"
            })
        }
    }
    // The client exists only for the duration of block.
    block(client)
}

/** Module wiring for [bootDurableStorage]. */
private fun Routing.configureStorageRoutes(
    principal: AuthenticatedHuman?,
    test: DurableStorageRoutesTest,
    durableStorageService: DurableStorageService,
    hostedMode: Boolean,
) {
    // Hands the test principal to the protected routes.
    if (principal != null) {
        // The key name must equal the one the protected routes read; otherwise the principal is
        // not found and requests run unauthenticated. With a null principal nothing is stored.
        attributes.put(
            AttributeKey<app.host.security.SecurityPrincipal>("app.host.test.securityPrincipal"),
            app.host.security.SecurityPrincipal(principal),
        )
    }
    // Installed before storageRoutes so the storage endpoints are registered inside the
    // protection.
    protectRoutes(null)
    storageRoutes(
        governanceService = test.storageGovernanceService,
        backupService = test.backupService,
        durableStorageService = durableStorageService,
        hostedMode = hostedMode,
    )
}
