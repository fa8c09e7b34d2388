/*
 * Checks that executive admission fails under three tampered authorities on one fixture chat: a
 * personal-tenant business, a capability mismatch, and legacy-compatibility mode. Each attempt
 * must return a failure, and afterwards the chat must have no recorded join and zero governed
 * model calls.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.CommercialEnforcementMode
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

/**
 * Wrong, personal-tenant, or legacy-compatibility authority cannot admit executive work or consume governed model work.
 */
@Test
fun wrong_or_legacy_authority_cannot_admit() = runBlocking {
    ExecutiveChatTest.Fixture().use { f ->
        val a = f.chat()
        // Only the business kind is rewritten, so the snapshot otherwise stays valid and the
        // failure comes from the personal-tenant kind alone.
        f.authority.setTransform { it.copy(business = it.business.copy(kind = "PERSONAL")) }
        assertIs<ServiceResult.Failure>(f.executiveService.join(a, BringExecutiveRequest("personal", "business-fixture", "soren", true)))
        f.authority.setTransform { snapshot -> snapshot.copy(decisions = snapshot.decisions.map { it.copy(capability = "wrong-capability") }) }
        assertIs<ServiceResult.Failure>(f.executiveService.join(a, BringExecutiveRequest("wrong", "business-fixture", "soren", true)))
        // Resetting to the identity transform undoes the earlier rewrites, so the legacy case
        // differs only by enforcement mode.
        f.authority.setTransform { it }
        f.authority.setMode(CommercialEnforcementMode.LEGACY_COMPATIBILITY)
        assertIs<ServiceResult.Failure>(f.executiveService.join(a, BringExecutiveRequest("legacy", "business-fixture", "soren", true)))
        assertNull(f.joins[a])
        // The counter covers all three attempts, so any admission path that reached the governed
        // model would make this nonzero.
        assertEquals(0, f.governedCalls.get())
    }
}
