/*
 * Checks that a run is refused when the fixture's authority denies access. The run must end FAILED
 * with ENTITLEMENT_INACTIVE, make no governed or direct call, and leave its decision in
 * executive_chat_authorization under the run id. Allowing access again under a different account
 * must still produce a failed run with no governed call.
 */
package app.host

import app.shared.contracts.http.AgentRunStatusDto
import kotlin.test.assertEquals
import kotlin.test.assertTrue

internal suspend fun revokedAccountOrEntitlementDeniesBeforeModelAndRetainsBoundRunDecision() {
    ExecutiveChatTest.Fixture().use { f ->
        val chatId = f.chat()
        f.join(chatId)
        // The denial is set before the run starts, so the zero call counts below show the run
        // never reached a model.
        f.authority.allowed = false
        val denied = f.terminal(f.start(chatId, "revoked"))
        assertEquals(AgentRunStatusDto.FAILED, denied.status)
        assertTrue(denied.failureReason!!.contains("ENTITLEMENT_INACTIVE"))
        assertEquals(0, f.governedCalls.get())
        assertEquals(0, f.directCalls.get())
        // The payload is read with raw SQL to show that the refusal was stored as well as reported
        // on the run.
        f.database.withConnection { connection ->
            connection.prepareStatement("SELECT payload FROM executive_chat_authorization WHERE run_id = ?").use { query ->
                query.setString(1, denied.id)
                query.executeQuery().use { rows ->
                    assertTrue(rows.next())
                    assertTrue(rows.getString(1).contains("ENTITLEMENT_INACTIVE"))
                }
            }
        }

        // Restoring access under another account still fails and makes no governed call.
        f.authority.allowed = true
        f.authority.accountId = "replacement-account"
        val replaced = f.terminal(f.start(chatId, "replaced"))
        assertEquals(AgentRunStatusDto.FAILED, replaced.status)
        // The counter is still zero from the denied run, so any governed call made by this run
        // would show here.
        assertEquals(0, f.governedCalls.get())
    }
}
