/*
 * Test account gate that always reports a signed-in status carrying the run context snapshot's
 * account and tenant ids.
 */
package app.host

import app.host.account.AccountAuthStatus
import app.host.orchestration.InstructionRunContext

private class TestAccountGate(
    private val context: InstructionRunContext,
) {
    suspend operator fun invoke(): AccountAuthStatus = AccountAuthStatus.SignedIn(
        context.snapshot.accountId,
        "Fixture",
        context.snapshot.tenantId,
        Long.MAX_VALUE,
    )
}
