/*
 * Checks that tenant resolution reads only committed membership data while another thread holds an
 * open database transaction. A two-thread pool runs one task that downgrades the owner's
 * membership inside a transaction and then blocks on a latch, and a second task that resolves the
 * tenant context. Two latches set the order: the resolve starts only after the uncommitted write
 * exists, and the transaction ends only when the test releases it. The test expects the resolve to
 * still be pending, then releases and rolls back the write, and checks that the original OWNER
 * role comes back.
 */
package app.host.security

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.shared.domain.AutoLevel
import app.shared.domain.HumanRole
import app.shared.domain.MembershipStatus
import app.shared.domain.ProvisionedTenant
import app.shared.domain.TenantContextResolution
import app.shared.domain.TenantMembership

import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.collections.listOf
import kotlin.collections.setOf
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

import kotlinx.datetime.Instant

import org.junit.jupiter.api.Test

class TenantMembershipConnectionIsolationTest {

    @Test
    fun resolver_cannot_observe_another_request_s_uncommitted_membership_transaction() {
        val directory = Files.createTempDirectory("tenant-membership-isolation")
        val database = Database.open("$directory/app.db")
        val repository = TenantMembershipRepository(database)
        val now = Instant.parse("2026-09-09T00:00:00Z")
        // The OWNER row is committed before the concurrent phase, so it is the state that is
        // visible again after the rollback.
        val owner = membership(HumanRole.OWNER, now)
        repository.upsertTenant(
            ProvisionedTenant("colter-hq", "Colter HQ", ENTRA_TENANT_ID, now),
        )
        repository.upsertPrincipal(USER_ID, ENTRA_TENANT_ID, "Founder HQ Owner", now)
        repository.upsertMembership(owner)
        val resolver = ProductionTenantResolver(
            repository,
            TenantIsolationGuard(setOf(TENANT_ID)),
            hostedMode = true,
        )
        val transactionEntered = CountDownLatch(1)
        val releaseTransaction = CountDownLatch(1)
        // Two threads are needed because the transaction task blocks its thread, and a single
        // thread would queue the resolve behind it.
        val executor = Executors.newFixedThreadPool(2)
        try {
            // Holds an uncommitted membership change open until released, then forces a rollback.
            val transaction = executor.submit(Runnable {
                // runCatching swallows the forced error, so the later get on this future returns
                // instead of throwing ExecutionException.
                runCatching {
                    database.transaction {
                        repository.upsertMembership(
                            owner.copy(
                                roles = listOf(HumanRole.AUDITOR),
                                autonomyCeiling = AutoLevel.L0_OBSERVE,
                            ),
                        )
                        transactionEntered.countDown()
                        assertTrue(releaseTransaction.await(WAIT_SECONDS, TimeUnit.SECONDS))
                        // Throwing inside the transaction block triggers the rollback, which
                        // discards the AUDITOR and L0 change.
                        error("force rollback")
                    }
                }
            })
            assertTrue(transactionEntered.await(WAIT_SECONDS, TimeUnit.SECONDS))
            val resolution = executor.submit<TenantContextResolution> {
                resolver.resolve(
                    subject = USER_ID,
                    entraTenantId = ENTRA_TENANT_ID,
                    requestedTenantId = TENANT_ID,
                    resolvedAt = now,
                )
            }
            // The resolver must wait for the open transaction instead of reading its uncommitted state.
            assertFailsWith<TimeoutException> {
                // A result within this 150 ms window would mean the resolver was not held back by
                // the open transaction.
                resolution.get(150, TimeUnit.MILLISECONDS)
            }

            releaseTransaction.countDown()
            // Waiting for the rollback to finish first means the resolve result reflects the
            // restored row.
            transaction.get(WAIT_SECONDS, TimeUnit.SECONDS)
            val result = resolution.get(WAIT_SECONDS, TimeUnit.SECONDS)
            assertIs<TenantContextResolution.Resolved>(result)
            // Seeing OWNER rather than AUDITOR shows the uncommitted downgrade was never read.
            assertEquals(listOf(HumanRole.OWNER), result.context.roles)
        } finally {
            // Counting down again has no effect on a latch already at zero. If an assertion failed
            // early, it unblocks the transaction thread so shutdown and close can proceed.
            releaseTransaction.countDown()
            executor.shutdownNow()
            database.close()
            directory.toFile().deleteRecursively()
        }
    }

    private fun membership(role: HumanRole, now: Instant): TenantMembership =
        TenantMembership(
            userId = USER_ID,
            tenantExternalId = TENANT_ID,
            roles = listOf(role),
            status = MembershipStatus.ACTIVE,
            autonomyCeiling = AutoLevel.L4_HIGH_IMPACT,
            effectiveFrom = now,
            refreshedAt = now,
            sourceChangeId = "test-membership",
        )

    private companion object {
        const val USER_ID = "47c9643b-fe77-466d-bbb9-0cf3df2cc729"
        const val TENANT_ID = "colter-hq"
        const val ENTRA_TENANT_ID = "4cdaf313-ac5c-44f0-8b04-d75c9ebe29de"
        // A generous upper bound keeps slow machines from failing spuriously, since the latches
        // normally return much sooner.
        const val WAIT_SECONDS = 120L
    }
}
