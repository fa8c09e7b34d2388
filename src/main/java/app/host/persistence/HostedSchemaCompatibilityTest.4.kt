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

    private lateinit var h2: Connection

    @Test
    fun `hosted startup repositories initialize from migrated schema with legacy actions`() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        // The T-SQL the migrations would emit is captured rather than run, then rewritten so H2
        // can execute it, so this test exercises the hosted DDL without a hosted server.
        captured.map(::normaliseTsqlToH2).forEach { ddl ->
            h2.createStatement().use { it.execute(ddl) }
        }
        h2.createStatement().use { statement ->
            statement.execute(
                """INSERT INTO workspace(id, label, root_path, created_at)
                   VALUES('ws-1', 'Workspace', '/workspace', '2026-01-01T00:00:00Z')""",
            )
            // The seeded row uses the legacy idempotency table under a "provider-action:" key;
            // later assertions expect exactly one copy in provider_management_action and one
            // migration record, even after two repository startups.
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
        ProviderActionRepository(ProviderRepository(db))
        // Constructing the repository a second time over the same schema checks that its startup
        // work can run again without failing or duplicating what the first run did.
        ProviderActionRepository(ProviderRepository(db))
        assertEquals("ws-1", ConversationRepository(db).workspaceId())
        var hostedSchemaInitializerCalled = false
        // Only the initializer lambda is watched here; the assertion requires that constructing
        // the repository for the hosted dialect never calls it.
        TenantMembershipRepository(Dialect.HOSTED_TSQL) {
            hostedSchemaInitializerCalled = true
            h2
        }
        assertFalse(hostedSchemaInitializerCalled)
        val tenantRepository = TenantMembershipRepository(Dialect.HOSTED_TSQL) { h2 }
        val first = Instant.parse("2026-01-01T00:00:00Z")
        val second = Instant.parse("2026-01-01T01:00:00Z")
        tenantRepository.upsertPrincipal("owner-1", "entra-1", "Original", first)
        // The same principal is upserted twice with different display names; the later call must
        // win and leave one row, checked below as "Updated".
        tenantRepository.upsertPrincipal("owner-1", "entra-1", "Updated", second)
        tenantRepository.upsertTenant(ProvisionedTenant("northwind", "Northwind", "entra-1", first))
        // The tenant key is the external id, so the second upsert must rename the existing row to
        // "Northwind Updated" rather than insert a second tenant.
        tenantRepository.upsertTenant(ProvisionedTenant("northwind", "Northwind Updated", "entra-1", first))
        tenantRepository.upsertMembership(
            TenantMembership("owner-1", "northwind", listOf(HumanRole.OWNER), null,
                AutoLevel.L4_HIGH_IMPACT, first, first, null, "audit-1"),
        )
        // This repeat differs in its second timestamp and audit reference; the row read later must
        // carry "audit-2".
        tenantRepository.upsertMembership(
            TenantMembership("owner-1", "northwind", listOf(HumanRole.OWNER), null,
                AutoLevel.L4_HIGH_IMPACT, first, second, null, "audit-2"),
        )

        val broadcaster = RealtimeBroadcaster()
        ToolRuntime(ToolExecutionRepository(db), broadcaster)
        // A second ToolRuntime over the same repository must leave the tool definitions at the
        // count asserted below.
        ToolRuntime(ToolExecutionRepository(db), broadcaster)
        val moduleRepository = ModuleRepository(db)
        val moduleService = ModuleService(moduleRepository, broadcaster) { "ws-1" }
        val catalogue = CommercialCatalogueService(
            moduleRepository, CommercialRepository(db), broadcaster,
        )
        Pack1ModuleSeeder.seed(moduleService, catalogue)
        // Both packs are seeded through the same service and catalogue; the checks only require
        // non-empty results, not exact counts.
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
                // Eleven is the tool definition count expected after two ToolRuntime startups; a
                // different number means registration duplicated or dropped entries.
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

    /**
     * This test checks only that the migrated tables accept the columns these inserts name and can
     * be filtered by the tenant and status columns used in the queries.
     */
    @Test
    fun `hosted Company Brain schema supports canonical reality queries`() {
        val (recorder, captured) = newRecorder()
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)
        captured.map(::normaliseTsqlToH2).forEach { ddl ->
            h2.createStatement().use { it.execute(ddl) }
        }
        h2.createStatement().use { stmt ->
            stmt.executeUpdate(
                """INSERT INTO company_note(
                    note_id, tenant_id, knowledge_type, status, authoritative,
                    freshness, version, updated_at, note_json
                ) VALUES(
                    'observe-snapshot-1', 'acme-hq', 'REPORT', 'ACTIVE', 'PROPOSED',
                    'CURRENT', 1, '2026-09-09T19:50:20Z', '{}'
                )""",
            )
            stmt.executeUpdate(
                """INSERT INTO company_contradiction(
                    contradiction_id, tenant_id, resolution_status, severity,
                    created_at, contradiction_json
                ) VALUES(
                    'contradiction-1', 'acme-hq', 'OPEN', 'LOW',
                    '2026-09-09T19:50:20Z', '{}'
                )""",
            )
            stmt.executeUpdate(
                """INSERT INTO company_knowledge_correction(
                    correction_id, tenant_id, note_id, correction_type, source_authority,
                    corrected_by, corrected_at, correction_json
                ) VALUES(
                    'correction-1', 'acme-hq', 'observe-snapshot-1', 'CLARIFICATION',
                    'OPERATOR', 'owner-1', '2026-09-09T19:50:20Z', '{}'
                )""",
            )
            stmt.executeUpdate(
                """INSERT INTO company_decision(
                    decision_id, tenant_id, state, owner, created_at, decision_json
                ) VALUES(
                    'decision-1', 'acme-hq', 'ACTIVE', 'acme',
                    '2026-09-09T19:50:20Z', '{}'
                )""",
            )
        }
        // Each lookup binds its filters as parameters, matching the shape of the canonical reality
        // queries, and requires at least one row.
        h2.prepareStatement("SELECT note_json FROM company_note WHERE tenant_id = ?").use { it.setString(1, "acme-hq"); it.executeQuery().use { r -> assertTrue(r.next()) } }
        h2.prepareStatement("SELECT contradiction_json FROM company_contradiction WHERE tenant_id = ? AND resolution_status = ?").use { it.setString(1, "acme-hq"); it.setString(2, "OPEN"); it.executeQuery().use { r -> assertTrue(r.next()) } }
        h2.prepareStatement("SELECT correction_json FROM company_knowledge_correction WHERE tenant_id = ? AND note_id = ?").use { it.setString(1, "acme-hq"); it.setString(2, "observe-snapshot-1"); it.executeQuery().use { r -> assertTrue(r.next()) } }
        h2.prepareStatement("SELECT decision_json FROM company_decision WHERE tenant_id = ?").use { it.setString(1, "acme-hq"); it.executeQuery().use { r -> assertTrue(r.next()) } }
    }

}
