/*
 * Tests the kill-switch registry against a real database by engaging freezes, lifting them as
 * chosen issuers and reading them back through isEngaged or a state snapshot. The registry reads
 * and writes through a repository over the fixture's database, so a second registry over that same
 * database sees the same freezes. Under JUnit's default per-method lifecycle each test builds its
 * own fixture, repository and registry, and cleanup closes them afterwards. The lifts find their
 * record only because an unscoped engage and defaultFreezeId yield the same id.
 */
package app.host.governance

import app.host.commercial.CommercialTestFixture
import app.host.persistence.KillSwitchRepository
import app.shared.domain.AuthorityIssuer
import app.shared.domain.KillSwitch
import app.shared.domain.KillSwitchStatus
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class KillSwitchRegistryTest {

    /**
     * These initializers run for each test instance, so repo and registry share the one database
     * that cleanup later closes.
     */
    private val fixture = CommercialTestFixture("colter-kill-switch")
    private val repo = KillSwitchRepository(fixture.db)
    private val registry = KillSwitchRegistry(repo)

    @AfterEach
    fun cleanup() {
        // Closing the fixture after every test keeps freezes engaged in one test from being seen
        // by the next.
        fixture.close()
    }

    @Test
    fun all_seven_switches_can_be_engaged_and_observed() {
        // Each enum value is engaged once, so the size check below expects exactly one engaged
        // entry per switch and fails if engage adds or drops any.
        KillSwitch.values().forEach { sw ->
            registry.engage(sw, "test freeze $sw")
            assertTrue(registry.isEngaged(sw), "$sw should be engaged")
        }
        assertEquals(KillSwitch.values().size, registry.state().engaged.size)
    }

    @Test
    fun operator_can_lift_a_freeze() {
        registry.engage(KillSwitch.OUTREACH_FREEZE, "shadow pause")
        assertTrue(registry.isEngaged(KillSwitch.OUTREACH_FREEZE))
        // defaultFreezeId gives the id that the unscoped engage above used, which is how the test
        // names the record to lift.
        registry.lift(registry.defaultFreezeId(KillSwitch.OUTREACH_FREEZE), AuthorityIssuer.OPERATOR, "resume")
        assertFalse(registry.isEngaged(KillSwitch.OUTREACH_FREEZE))
    }

    @Test
    fun legal_security_gate_can_lift_a_freeze() {
        registry.engage(KillSwitch.PAYMENT_FREEZE, "incident")
        registry.lift(registry.defaultFreezeId(KillSwitch.PAYMENT_FREEZE), AuthorityIssuer.LEGAL_SECURITY_GATE, "cleared")
        assertFalse(registry.isEngaged(KillSwitch.PAYMENT_FREEZE))
    }

    @Test
    fun a_model_or_executive_can_never_lift_a_freeze() {
        registry.engage(KillSwitch.EXECUTIVE_FREEZE, "pause")
        val id = registry.defaultFreezeId(KillSwitch.EXECUTIVE_FREEZE)
        // Both the EXECUTIVE and SYSTEM issuers are rejected with IllegalArgumentException, and
        // the last assertion shows a rejected lift leaves the freeze active.
        assertFailsWith<IllegalArgumentException> {
            registry.lift(id, AuthorityIssuer.EXECUTIVE, "i decided to resume")
        }
        assertFailsWith<IllegalArgumentException> {
            registry.lift(id, AuthorityIssuer.SYSTEM, "system resumes")
        }
        assertTrue(registry.isEngaged(KillSwitch.EXECUTIVE_FREEZE))
    }

    @Test
    fun freeze_survives_process_restart() {
        registry.engage(KillSwitch.TENANT_FREEZE, "offboard hold")
        assertTrue(registry.isEngaged(KillSwitch.TENANT_FREEZE))

        // Simulate a process restart: a brand-new registry over the same database.
        val reopened = KillSwitchRegistry(KillSwitchRepository(fixture.db))
        assertTrue(reopened.isEngaged(KillSwitch.TENANT_FREEZE), "freeze must survive restart")
        // single throws unless exactly one active TENANT_FREEZE record exists, so this also checks
        // that reopening did not duplicate the record.
        val single = reopened.state().records.single {
            it.switch == KillSwitch.TENANT_FREEZE && it.status == KillSwitchStatus.ACTIVE
        }
        assertNotNull(single)
    }

    @Test
    fun state_is_the_single_authoritative_view_for_gates_and_reports() {
        registry.engage(KillSwitch.GLOBAL_EXTERNAL_ACTION_FREEZE, "global halt")
        registry.engage(KillSwitch.MODEL_PROVIDER_DISABLE, "rogue provider")
        // One snapshot taken after both engages answers all three checks below, including the
        // switch that was never engaged.
        val state = registry.state()
        // A single read answers both gates and operator reports.
        assertTrue(state.isEngaged(KillSwitch.GLOBAL_EXTERNAL_ACTION_FREEZE))
        assertTrue(state.isEngaged(KillSwitch.MODEL_PROVIDER_DISABLE))
        assertFalse(state.isEngaged(KillSwitch.PAYMENT_FREEZE))
    }

    @Test
    fun scope_id_filter_restricts_a_tenant_scoped_freeze() {
        // Freeze scoped to tenant-a only.
        registry.engage(KillSwitch.TENANT_FREEZE, "tenant-a hold", scopeIds = listOf("tenant-a"))
        // A freeze engaged with scopeIds matches only those ids, so tenant-b reads as not engaged.
        assertTrue(registry.isEngaged(KillSwitch.TENANT_FREEZE, scopeId = "tenant-a"))
        assertFalse(registry.isEngaged(KillSwitch.TENANT_FREEZE, scopeId = "tenant-b"))
    }

    @Test
    fun global_freeze_blocks_all_scope_ids() {
        // Global freeze: blocks any scopeId passed by the caller.
        registry.engage(KillSwitch.OUTREACH_FREEZE, "global outreach halt")
        // An engage without scopeIds applies to every scope, so tenant-x, tenant-y and a null
        // scope all read as engaged.
        assertTrue(registry.isEngaged(KillSwitch.OUTREACH_FREEZE, scopeId = "tenant-x"))
        assertTrue(registry.isEngaged(KillSwitch.OUTREACH_FREEZE, scopeId = "tenant-y"))
        assertTrue(registry.isEngaged(KillSwitch.OUTREACH_FREEZE, scopeId = null))
    }

    @Test
    fun engage_is_idempotent_for_canonical_freeze_id() {
        val first = registry.engage(KillSwitch.INTEGRATION_DISABLE, "disable")
        // Re-engaging the same switch doesn't add a duplicate.
        val second = registry.engage(KillSwitch.INTEGRATION_DISABLE, "disable again")
        // A second engage returns the same freezeId, and the count of 1 shows the record is reused
        // rather than appended.
        assertEquals(first.freezeId, second.freezeId)
        val count = registry.state().records.count { it.switch == KillSwitch.INTEGRATION_DISABLE }
        assertEquals(1, count)
    }

    @Test
    fun lifted_freeze_is_retained_for_audit_but_has_no_effect() {
        registry.engage(KillSwitch.OUTREACH_FREEZE, "pause")
        val lifted = registry.lift(
            registry.defaultFreezeId(KillSwitch.OUTREACH_FREEZE), AuthorityIssuer.OPERATOR, "resume",
        )
        // lift returns the updated record, now LIFTED and carrying who lifted it.
        assertEquals(KillSwitchStatus.LIFTED, lifted.status)
        assertNotNull(lifted.liftedBy)
        // Retained in state for audit/reporting...
        assertTrue(registry.state().records.any { it.switch == KillSwitch.OUTREACH_FREEZE })
        // ...but not an active engagement.
        assertFalse(registry.isEngaged(KillSwitch.OUTREACH_FREEZE))
    }

    @Test
    fun lifting_an_unknown_freeze_id_is_rejected() {
        // An unknown id fails with IllegalStateException, unlike the issuer and already-lifted
        // rejections, which throw IllegalArgumentException.
        assertFailsWith<IllegalStateException> {
            registry.lift("does-not-exist", AuthorityIssuer.OPERATOR, "x")
        }
    }

    @Test
    fun lifting_an_already_lifted_freeze_is_rejected() {
        // The id is taken before engage, showing it is derived from the switch alone, before any
        // record exists.
        val id = registry.defaultFreezeId(KillSwitch.PAYMENT_FREEZE)
        registry.engage(KillSwitch.PAYMENT_FREEZE, "pause")
        registry.lift(id, AuthorityIssuer.OPERATOR, "resume")
        // Even the permitted OPERATOR issuer is rejected once the record is already LIFTED.
        assertFailsWith<IllegalArgumentException> {
            registry.lift(id, AuthorityIssuer.OPERATOR, "resume again")
        }
    }
}
