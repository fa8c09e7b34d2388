/*
 * Checks that the hosted T-SQL schema migrations, translated to H2, produce a schema the hosted
 * startup repositories and services can run against. The migration DDL is recorded, normalised for
 * H2 and run on one connection, and a legacy provider-action row is seeded into idempotency.
 * Repositories, runtimes and seeders are then built, several of them twice, so the final queries
 * can show that repeated startup adds no rows and that each upsert keeps the latest values. All
 * steps share the `h2` connection in this order.
 */
package app.host.persistence

import app.host.conversation.RealtimeBroadcaster
import app.host.module.CommercialCatalogueService
import app.host.module.ModuleService
import app.host.seed.Pack1ModuleSeeder
import app.host.seed.Pack2ModuleSeeder
import app.host.session.ToolRuntime
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.ProvisionedTenant
import app.shared.domain.TenantMembership
import java.sql.Connection
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

class HostedSchemaCompatibilityTest {

    /**
     * The one connection that migrations, repositories and the direct checking queries all use, so
     * each step sees the rows of the steps before it.
     */
    private lateinit var h2: Connection

    @Test
    fun `hosted startup repositories initialize from migrated schema with legacy actions`() {
        val (recorder, captured) = newRecorder()
        // The recorder captures the DDL rather than running it, because T-SQL syntax has to be
        // rewritten by `normaliseTsqlToH2` before H2 can execute it.
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        captured.map(::normaliseTsqlToH2).forEach { ddl ->
            h2.createStatement().use { it.execute(ddl) }
        }
        h2.createStatement().use { statement ->
            statement.execute(
                """INSERT INTO workspace(id, label, root_path, created_at)
                   VALUES('ws-1', 'Workspace', '/workspace', '2026-01-01T00:00:00Z')""",
            )
            // A legacy pending provider action stored under an idempotency key prefixed
            // `provider-action:`. The asserts below expect it to appear once in
            // `provider_management_action` and once in the migration table.
            statement.execute(
                """INSERT INTO idempotency("key", result, created_at)
                   VALUES(
                     'provider-action:p1:k1',
                     '{"requestFingerprint":"fp","state":"PENDING","ownerToken":"owner"}',
                     '2026-01-01T00:00:00Z'
                   )""",
            )
        }

        val db = Database(h2, Dialect.HOSTED_TSQL) { h2 }
        // Building the repository twice stands in for a second startup. The counts of 1 checked
        // later show that the legacy row is not migrated a second time.
        ProviderActionRepository(ProviderRepository(db))
        ProviderActionRepository(ProviderRepository(db))
        assertEquals("ws-1", ConversationRepository(db).workspaceId())
        // The flag shows that building the repository does not call its connection supplier.
        var hostedSchemaInitializerCalled = false
        TenantMembershipRepository(Dialect.HOSTED_TSQL) {
            hostedSchemaInitializerCalled = true
            h2
        }
        assertFalse(hostedSchemaInitializerCalled)
        val tenantRepository = TenantMembershipRepository(Dialect.HOSTED_TSQL) { h2 }
        val first = Instant.parse("2026-01-01T00:00:00Z")
        val second = Instant.parse("2026-01-01T01:00:00Z")
        // The second call updates the same principal, so the later query finds "Updated" rather
        // than a second row.
        tenantRepository.upsertPrincipal("owner-1", "entra-1", "Original", first)
        tenantRepository.upsertPrincipal("owner-1", "entra-1", "Updated", second)
        tenantRepository.upsertTenant(ProvisionedTenant("northwind", "Northwind", "entra-1", first))
        tenantRepository.upsertTenant(ProvisionedTenant("northwind", "Northwind Updated", "entra-1", first))
        // The two memberships have the same user and tenant but different audit refs. The query at
        // the end expects the second one, "audit-2", to be the stored value.
        tenantRepository.upsertMembership(
            TenantMembership("owner-1", "northwind", listOf(HumanRole.OWNER), null,
                AutoLevel.L4_HIGH_IMPACT, first, first, null, "audit-1"),
        )
        tenantRepository.upsertMembership(
            TenantMembership("owner-1", "northwind", listOf(HumanRole.OWNER), null,
                AutoLevel.L4_HIGH_IMPACT, first, second, null, "audit-2"),
        )

        val broadcaster = RealtimeBroadcaster()
        // Building two runtimes on the same repository must leave the tool definitions unchanged.
        // The count of 11 asserted below holds after both.
        ToolRuntime(ToolExecutionRepository(db), broadcaster)
        ToolRuntime(ToolExecutionRepository(db), broadcaster)
        val moduleRepository = ModuleRepository(db)
        val moduleService = ModuleService(moduleRepository, broadcaster) { "ws-1" }
        val catalogue = CommercialCatalogueService(
            moduleRepository, CommercialRepository(db), broadcaster,
        )
        // The seeders write through the service and catalogue. The non-empty lists that follow
        // show that module and offer rows could be stored in the migrated tables.
        Pack1ModuleSeeder.seed(moduleService, catalogue)
        Pack2ModuleSeeder.seed(moduleService, catalogue)
        assertTrue(moduleService.listModuleDefinitions().isNotEmpty())
        assertTrue(catalogue.listOfOffers().isNotEmpty())

        h2.createStatement().use { statement ->
            statement.executeQuery(
                """SELECT COUNT(*) FROM provider_management_action
                   WHERE "key" = 'provider-action:p1:k1'""",
            ).use { result ->
                assertTrue(result.next())
                assertEquals(1, result.getInt(1))
            }
            statement.executeQuery(
                "SELECT COUNT(*) FROM provider_management_action_migration",
            ).use { result ->
                assertTrue(result.next())
                assertEquals(1, result.getInt(1))
            }
            statement.executeQuery("SELECT COUNT(*) FROM tool_definition").use { result ->
                assertTrue(result.next())
                // This count of 11 must hold even though two runtimes were built.
                assertEquals(11, result.getInt(1))
            }
            statement.executeQuery(
                """SELECT display_name FROM tenant_principal
                   WHERE user_id = 'owner-1' AND entra_tenant_id = 'entra-1'""",
            ).use { result ->
                assertTrue(result.next())
                assertEquals("Updated", result.getString(1))
            }
            statement.executeQuery(
                "SELECT display_name FROM tenant WHERE external_id = 'northwind'",
            ).use { result ->
                assertTrue(result.next())
                assertEquals("Northwind Updated", result.getString(1))
            }
            statement.executeQuery(
                """SELECT evidence_audit_ref FROM tenant_membership
                   WHERE user_id = 'owner-1' AND tenant_external_id = 'northwind'""",
            ).use { result ->
                assertTrue(result.next())
                assertEquals("audit-2", result.getString(1))
            }
        }
    }

}
