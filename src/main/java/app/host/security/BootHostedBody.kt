/*
 * Starts a Ktor test application whose security routes are backed by a database file in a new
 * temporary directory, then hands a JSON client for it to the caller's block. The audit service,
 * approval binding store, policy engine and guard are all built over that one database before the
 * application starts. `portalOnlyMode` picks between the hosted-portal auth routes and the
 * separate auth routes plus `protectRoutes`. Stub endpoints all answer 200 with `{"ok": true}`.
 * After the block returns, the database is closed and the directory removed.
 */
package app.host.security

import app.host.healthRoutes
import app.host.hostedPortalAuthRoutes
import app.host.persistence.Database
import app.host.protectRoutes
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.nio.file.Files

suspend fun io.ktor.server.testing.ApplicationTestBuilder.bootHostedBody(
    block: suspend (
        io.ktor.client.HttpClient,
    ) -> Unit,
    portalOnlyMode: Boolean,
    founderConfig: FounderHqAuthConfig?,
    customerPortalIdp: AuthIdentityProvider?,
    staffControlPlaneIdp: AuthIdentityProvider?,
    idp: AuthIdentityProvider,
) {
    // A fresh directory per call keeps each run's database file apart from other runs.
    val tempDir = Files.createTempDirectory("colter-hosted-health")
    val dbPath = "$tempDir/app.db"
    val db = Database.open(dbPath)
    // The audit service and the binding store each get connections through `db.withConnection`, so
    // both work on the same database.
    val audit = SecurityAuditService { db.withConnection { it } }
    val store = SqliteApprovalBindingStore { db.withConnection { it } }
    // The same policy version string is passed to `hostedPortalAuthRoutes` and `protectRoutes`, so
    // every component reports one version label.
    val engine = DeterministicPolicyEngine(store, policyVersion = "sec-1.0-test")
    // This guard and the `engine` it wraps are handed to `securityActionRoutes` further down.
    val guard = MultiAgentGuard(engine)
    application {
        install(ContentNegotiation) {
            json(
                kotlinx.serialization.json.Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                    // Polymorphic payloads carry their type in a `kind` field. The client at the
                    // bottom uses the same three settings, so both sides encode and decode alike.
                    classDiscriminator = "kind"
                },
            )
        }
        routing {
            healthRoutes()
            // Only one of the two auth setups is installed per run, never both.
            if (portalOnlyMode) {
                hostedPortalAuthRoutes(
                    founderConfig,
                    company = null,
                    customerPortalIdp = customerPortalIdp,
                    staffControlPlaneIdp = staffControlPlaneIdp,
                    audit = audit,
                    policyVersion = "sec-1.0-test",
                )
            } else {
                founderHqAuthRoutes(company = null)
                customerPortalAuthRoutes(company = null)
                protectRoutes(
                    idp = idp,
                    customerPortalIdp = customerPortalIdp,
                    audit = audit,
                    policyVersion = "sec-1.0-test",
                    founderHqCookieSessionEnabled = true,
                    staffControlPlaneIdp = staffControlPlaneIdp,
                )
            }
            get("/api/portal/test") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/test") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/rhys/workspace") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/staff/me") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/staff/customers") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/staff/customer-registrations") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            // Every stub handler answers 200 with the same body, so any other status a test sees
            // must come from code that runs before the handler.
            post("/api/hq/staff/customer-registrations/{registrationId}/approve") {
                call.respond(HttpStatusCode.OK, mapOf("ok" to true))
            }
            get("/api/hq/staff/customers/account-owners") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/staff/catalogue") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/staff/commercial") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/staff/tenants/{tenantId}/orders/{orderId}/invoice") {
                call.respond(HttpStatusCode.OK, mapOf("ok" to true))
            }
            get("/api/hq/staff/tenants/{tenantId}/orders/{orderId}/invoice/deliveries") {
                call.respond(HttpStatusCode.OK, mapOf("ok" to true))
            }
            post("/api/hq/staff/tenants/{tenantId}/orders/{orderId}/invoice/resend") {
                call.respond(HttpStatusCode.OK, mapOf("ok" to true))
            }
            post("/api/hq/staff/tenants/{tenantId}/offers/{offerId}/transition") {
                call.respond(HttpStatusCode.OK, mapOf("ok" to true))
            }
            post("/api/hq/staff/sign-out") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            get("/api/hq/staffish") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            post("/api/respondent/assessment/open") { call.respond(HttpStatusCode.OK, mapOf("ok" to true)) }
            // These routes use the same `engine`, `guard` and `audit` built above, so decisions
            // and audit records land in the same database.
            securityActionRoutes(
                policyEngine = engine,
                guard = guard,
                audit = audit,
            )
        }
    }
    // `createClient` returns a client wired to this in-process test application rather than a
    // network server.
    val client = createClient {
        install(io.ktor.client.plugins.contentnegotiation.ContentNegotiation) {
            json(
                kotlinx.serialization.json.Json {
                    encodeDefaults = true
                    ignoreUnknownKeys = true
                    classDiscriminator = "kind"
                },
            )
        }
    }
    // The block runs while the database is still open.
    block(client)
    // The database is closed before its directory is deleted, so no open connection holds the
    // file.
    db.close()
    tempDir.toFile().deleteRecursively()
}
