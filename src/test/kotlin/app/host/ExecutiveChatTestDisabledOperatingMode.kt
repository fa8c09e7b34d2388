/*
 * Checks that the DISABLED executive operating mode marks the executive unavailable, forbids
 * bringing it into another chat, and fails runs without calling any model while blocking its
 * objective. A chat without the executive still completes runs normally.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.BringExecutiveRequest
import app.shared.contracts.http.ExecutiveChatOptionsDto
import app.shared.domain.ExecutiveOperatingMode
import app.shared.domain.ObjectiveStatus
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs

suspend fun disabled_operating_mode_preserves_governance_and_never_calls_a_model() {
    ExecutiveChatTest.Fixture().use { f ->
        val chatId = f.chat()
        f.join(chatId)
        // The mode is switched only after the join, so the first chat already holds the executive
        // when it becomes disabled.
        f.executiveMode = ExecutiveOperatingMode.DISABLED
        val options = assertIs<ServiceResult.Ok<ExecutiveChatOptionsDto>>(
            f.executiveService.options(chatId, "business-fixture")
        ).value.executives.single { it.executiveId == "soren" }
        assertFalse(options.available)
        assertEquals("EXECUTIVE_DISABLED", options.reasonCode)
        val otherChat = f.chat("disabled-other")
        // Joining while disabled must fail with FORBIDDEN, so otherChat stays without the
        // executive.
        assertIs<ServiceResult.Failure>(
            f.executiveService.join(
                otherChat,
                BringExecutiveRequest("disabled-join", "business-fixture", "soren", true)
            )
        ).let { assertEquals("FORBIDDEN", it.code) }
        val quick = f.start(chatId, "disabled")
        assertEquals(AgentRunStatusDto.FAILED, f.terminal(quick).status)
        // Both counters at zero show the failed run reached no model.
        assertEquals(0, f.governedCalls.get())
        assertEquals(0, f.directCalls.get())
        assertEquals(
            ObjectiveStatus.BLOCKED,
            f.executives.loadObjectivesForTenant("soren", "business-fixture").single().status
        )
        // otherChat lacks the executive, so its run completes and raises directCalls to exactly 1.
        val completed = f.start(otherChat, "still-quick")
        assertEquals(AgentRunStatusDto.COMPLETED, f.terminal(completed).status)
        assertEquals(1, f.directCalls.get())
    }
}
