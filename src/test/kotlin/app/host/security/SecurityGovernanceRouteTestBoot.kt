/*
 * Supplies a reusable ApplicationTestBuilder body for the security governance route tests. It
 * opens a database in a new temporary directory, builds the audit service, the kill-switch
 * registry and the membership repository on it, and mounts the routes with JSON on both server and
 * client. The caller's block then runs against that application. Cleanup sits in finally, so the
 * database is closed and the directory deleted even when the block's assertions throw.
 */
package app.host.security

import app.host.HostJson
import app.host.InjectedPrincipalKey
import app.host.governance.KillSwitchRegistry
import app.host.persistence.Database
import app.host.persistence.KillSwitchRepository
import app.host.persistence.TenantMembershipRepository
import app.host.protectRoutes
import app.shared.domain.AuthenticatedHuman
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation as ClientContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.file.Files

/**
 * Boots the security governance routes on a fresh database behind `protectRoutes`, with
 * [principal] admitted as the caller (null boots them unauthenticated), and hands [block] the
 * client plus the audit log and kill-switch registry the routes write to.
 */
internal fun bootBlock(
    principal: AuthenticatedHuman?,
    block: suspend (HttpClient, SecurityAuditService, KillSwitchRegistry) -> Unit,
): suspend ApplicationTestBuilder.() -> Unit = {
    val tempDir = Files.createTempDirectory("colter-secgov")
    val db = Database.open("$tempDir/app.db")
    val audit = SecurityAuditService(db)
    val registry = KillSwitchRegistry(KillSwitchRepository(db))
    val memberships = TenantMembershipRepository(db)
    application {
        install(ContentNegotiation) { json(HostJson) }
        routing {
            route("/api/security") {
                // The principal is stored in the route's attributes before protectRoutes is set
                // up; with a null principal nothing is stored.
                principal?.let { attributes.put(InjectedPrincipalKey, SecurityPrincipal(it)) }
                // protectRoutes gets the same audit service that is later handed to block, so the
                // block sees whatever it writes there.
                protectRoutes(null, securityAudit = audit)
                securityGovernanceRoutes(audit, registry, memberships)
            }
        }
    }
    val client = createClient { install(ClientContentNegotiation) { json(HostJson) } }
    try {
        block(client, audit, registry)
    } finally {
        // The database is closed before the directory holding its file is deleted.
        db.close()
        tempDir.toFile().deleteRecursively()
    }
}
