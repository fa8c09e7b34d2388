package app.host

import app.shared.contracts.http.AgentRunStatusDto
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * Conversation B must still be admitted because conversation A does not hold
 * the global quick-chat lock while it waits on customer authority.
 */
suspend fun customer_authority_wait_does_not_hold_global_quick_chat_admission_lock() {
    ExecutiveChatTest.Fixture().use { f ->
        val a = f.chat("slow")
        val b = f.chat("local")
        f.join(a)
        // Holds the authority stub open so conversation A stays blocked mid-check until released
        // below.
        f.authority.waiting = CompletableDeferred()

        val slow = f.start(a, "slow-authority")
        // Ensures A is actually waiting on authority before B starts, otherwise B's admission
        // proves nothing.
        withTimeout(5000L) { waitForAuthorityStart(f) }

        assertEquals(
            AgentRunStatusDto.COMPLETED,
            withTimeout(1000L) { runSlowQuickChatTerminal(f, b) }.status,
        )
        assertEquals(0, f.governedCalls.get())

        // Releasing the wait must let A complete normally.
        f.authority.waiting!!.complete(Unit)
        assertEquals(AgentRunStatusDto.COMPLETED, f.terminal(slow).status)
    }
}
