package app.host

import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.MessageKind
import app.shared.contracts.http.ModelStateDto
import app.shared.domain.Id
import app.shared.domain.MemberKind
import app.shared.domain.ObjectiveStatus
import app.shared.domain.WorkItemStatus
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ExecutiveChatTest {
    @Test
    fun explicit_join_is_prospective_and_execution_uses_real_core_work_item_without_an_agent() = runBlocking {
        Fixture().use { f ->
            val a = f.chat("a"); val b = f.chat("b")
            val before = f.terminal(f.start(a, "before"))
            val original = f.conversations.messageById(before.responseMessageId)!!
            val join = f.join(a)
            val after = f.terminal(f.start(a, "after"))
            assertEquals(AgentRunStatusDto.COMPLETED, after.status)
            // The reply sent before the join must stay exactly as it was, so joining affects only
            // later turns.
            assertEquals(original, f.conversations.messageById(original.id))
            assertEquals(MessageKind.MODEL, original.kind); assertNull(original.executiveProvenance)
            val response = f.conversations.messageById(after.responseMessageId)!!
            assertEquals(MessageKind.EXECUTIVE, response.kind); assertEquals(MemberKind.EXECUTIVE, response.authorKind); assertEquals("soren", response.authorId)
            assertEquals(join, response.executiveProvenance?.join); assertEquals(join, after.executiveProvenance?.join)
            assertEquals(WorkItemStatus.COMPLETED, f.executives.loadWorkItem(Id(response.executiveProvenance!!.workItemId))?.status)
            assertTrue(f.governedPrompt.contains("You are SOREN")); assertTrue(f.governedPrompt.contains("Keep ALPHA instructions."))
            // The pre-join turn used the direct path and the post-join turn the governed path, one
            // call each.
            assertEquals(1, f.governedCalls.get()); assertEquals(1, f.directCalls.get())
            // The official executive is a governed-runner participant, not an ephemeral agent.
            assertTrue(f.conversations.listAgents().isEmpty())
            val history = f.conversations.listConversations("user-local").first { it.id == a }
            val summary = history.memberSummary.single { it.kind == MemberKind.EXECUTIVE }
            assertEquals(join.executiveId, summary.id); assertEquals(join.executiveName, summary.name); assertEquals(join.executiveTitle, summary.role)
            // The executive is not counted as an active agent, and with no agent run the model
            // state stays unknown.
            assertEquals(0, history.activeAgentCount); assertEquals(ModelStateDto.UNKNOWN, history.modelState)
            val snapshot = f.conversations.getConversation(a, "user-local")!!
            assertTrue(snapshot.members.none { it.kind == MemberKind.AGENT })
            assertNull(f.conversations.getConversation(b, "user-local")!!.executiveJoin)
            assertEquals(AgentRunStatusDto.COMPLETED, f.terminal(f.start(b, "isolated")).status)
            // Chat b never joined, so its turn also goes direct and the direct count rises from 1
            // to 2.
            assertEquals(2, f.directCalls.get())
            // Only the last non-null entry is checked, because recorded providers can include
            // nulls.
            assertEquals("OLLAMA", f.authority.providers.last { it != null }!!.providerType)
            assertEquals("fixture-model", f.authority.providers.last { it != null }!!.modelId)
            // Exactly one objective exists for the tenant, and it is completed.
            assertEquals(listOf(ObjectiveStatus.COMPLETED), f.executives.loadObjectivesForTenant("soren", "business-fixture").map { it.status })
        }
    }
}
