/*
 * Tests an SQLite-backed approval binding store, running against an in-memory database, for
 * tenant-scoped lookup and single use. Each test seeds a granted binding through a helper, then
 * calls findForTenant with a list of caller tenant keys. A binding resolves only when its tenant
 * is in that list, and an empty list falls back to a lookup across all tenants. The last test
 * races two threads on consumeIfFresh for one binding and expects exactly one winner, with the
 * stored state ending as CONSUMED.
 */
package app.host

import app.host.security.ApprovalBindingStore
import app.host.security.SqliteApprovalBindingStore
import app.shared.domain.ActionRiskClass
import app.shared.domain.ApprovalBinding
import app.shared.domain.ApprovalBindingState
import app.shared.domain.StepUpAuthStatus
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class ApprovalBindingTenantIsolationTest {

    /**
     * There is one in-memory connection per test instance. JUnit creates a new instance per test
     * by default, so each test starts with an empty database, and tearDown closes it afterwards.
     */
    private val db: Connection = DriverManager.getConnection("jdbc:sqlite::memory:")

    @AfterEach
    fun tearDown() { db.close() }

    /**
     * Every id-like field is derived from approvalId, so bindings from separate seeds never share
     * values. Expiry is one hour after now, so a seeded binding stays fresh for the whole test.
     */
    private fun seed(approvalId: String, tenantId: String,
                     state: ApprovalBindingState = ApprovalBindingState.GRANTED): ApprovalBinding {
        val now = Clock.System.now()
        val binding = ApprovalBinding(
            approvalId     = approvalId,
            tenantId       = tenantId,
            actorId        = "operator",
            agentId        = "orion",
            actionClass    = "work_item.execute",
            workItemId     = "work-$approvalId",
            contentHash    = "hash-$approvalId",
            targetScope    = "content-$approvalId",
            policyVersion  = "reel-04-v1",
            grantedAt      = now,
            expiresAt      = Instant.fromEpochSeconds(now.epochSeconds + 3600),
            nonce          = UUID.randomUUID().toString(),
            riskClass      = ActionRiskClass.HIGH_IMPACT,
            stepUpAuthStatus = StepUpAuthStatus.VERIFIED,
            state          = state
        )
        store.store(binding)
        return binding
    }

    /**
     * The store receives a lambda returning the shared connection. Although it is declared after
     * seed, it is initialised at construction, before any test calls seed.
     */
    private val store: ApprovalBindingStore = SqliteApprovalBindingStore { db }

    @Test
    fun cross_tenant_approvalId_is_treated_as_not_found_via_findForTenant() {
        seed("approval-B", "tenant-B")
        val resolved = store.findForTenant("approval-B", callerTenantKeys = listOf("tenant-A"))
        assertNull(resolved,
            "a cross-tenant approvalId must never resolve to tenant B's binding")
    }

    @Test
    fun same_tenant_approvalId_resolves_via_findForTenant() {
        seed("approval-A", "tenant-A")
        val resolved = store.findForTenant("approval-A", callerTenantKeys = listOf("tenant-A"))
        assertEquals("tenant-A", resolved?.tenantId, "same-tenant approvalId must resolve")
    }

    @Test
    fun multi_tenant_principal_resolves_a_binding_owned_by_any_of_its_memberships() {
        seed("approval-C", "tenant-C")
        val resolved = store.findForTenant("approval-C", callerTenantKeys = listOf("tenant-A", "tenant-C", "tenant-D"))
        assertEquals("tenant-C", resolved?.tenantId,
            "a principal may resolve bindings for any tenant it is a member of")
    }

    @Test
    fun empty_caller_tenant_keys_falls_back_to_global_lookup_for_local_dev_compatibility() {
        seed("approval-legacy", "tenant-anything")
        val resolved = store.findForTenant("approval-legacy", callerTenantKeys = emptyList())
        assertEquals("approval-legacy", resolved?.approvalId,
            "empty tenant keys must preserve legacy global lookup")
    }

    @Test
    fun unknown_approvalId_is_not_found_regardless_of_tenant_keys() {
        val resolved = store.findForTenant("approval-NONEXISTENT", callerTenantKeys = listOf("tenant-A"))
        assertNull(resolved, "an unknown approvalId must be not-found")
    }

    /**
     * A single granted approval must be consumable EXACTLY ONCE under concurrent
     * execute attempts (the consume race). Exactly one caller wins; the loser
     * gets null.
     */
    @Test
    fun only_one_concurrent_caller_can_consume_an_approval() {
        val bound = seed("approval-single-use", "tenant-A")
        // The latch holds both tasks until countDown, so their consumeIfFresh calls start as close
        // together as possible.
        val gate = CountDownLatch(1)
        val pool = Executors.newFixedThreadPool(2)
        try {
            val attempts = (1..2).map { idx ->
                pool.submit(Callable {
                    gate.await()                       // release both threads simultaneously
                    // Each attempt passes its own run id, so the two calls differ only in which
                    // one the store lets through.
                    store.consumeIfFresh(bound, Clock.System.now(), "run-$idx")
                })
            }
            gate.countDown()
            // get() blocks until each task ends and rethrows a task's exception wrapped, so an
            // error inside the store fails the test rather than counting as a lost race.
            val successes = attempts.count { it.get() != null }
            assertEquals(1, successes)
            val resolved = store.find(bound.approvalId)
            assertEquals(ApprovalBindingState.CONSUMED, resolved?.state)
        } finally {
            // shutdownNow stops the pool's threads even when an assertion above fails.
            pool.shutdownNow()
        }
    }
}
