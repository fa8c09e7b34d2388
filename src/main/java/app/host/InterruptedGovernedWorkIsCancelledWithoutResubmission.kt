/*
 * Seeds a run that was cut off mid-stream, then checks what recovery does with it. The setup
 * clones a completed run's lineage into a STREAMING run, an IN_PROGRESS work item and objective,
 * and a partial response message. Recovery on the ungoverned runtime must then mark the run
 * INTERRUPTED and cancel both the work item and the objective, without a further governed call.
 * The partial text must be hidden from the conversation view but kept in the message table.
 * Deleting the conversation must be refused with STATE_CONFLICT.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.contracts.http.DeleteConversationRequest
import app.shared.domain.Id
import app.shared.domain.ObjectiveStatus
import app.shared.domain.WorkItemStatus
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

suspend fun ExecutiveChatTest.interruptedGovernedWorkIsCancelledWithoutResubmissionAndRequiresArchiveNotDelete() = ExecutiveChatTest.Fixture().use { f ->
    val c = f.chat()
    f.join(c)
    // A real completed run supplies the provenance lineage and the work item that the interrupted
    // copies are cloned from.
    val completed = f.terminal(f.start(c, "original"))
    val lineage = checkNotNull(completed.executiveProvenance)
    val original = f.executives.loadWorkItem(Id(lineage.workItemId))!!
    val interruptedRunId = "model-run-recovery"
    // Here the id becomes "exec-chat-work-model-run-recovery", and the objective below gets
    // "exec-chat-objective-model-run-recovery".
    val interruptedWorkItemId = Id("exec-chat-work-$interruptedRunId")
    // single() throws unless the first run left exactly one objective for this owner and business.
    val objective = f.executives
        .loadObjectivesForTenant("owner-fixture", "business-fixture")
        .single()
        .copy(id = "exec-chat-objective-$interruptedRunId", status = ObjectiveStatus.IN_PROGRESS)
    f.executives.insertObjective(objective)
    // The clone has no completion time or evidence, so it looks unfinished to recovery.
    f.executives.insertWorkItem(
        original.copy(
            id = interruptedWorkItemId,
            objectiveId = objective.id,
            status = WorkItemStatus.IN_PROGRESS,
            completedAt = null,
            evidence = emptyList(),
        ),
    )
    // The run stays STREAMING with no completion time, and its provenance points at the new work
    // item.
    val interrupted = completed.copy(
        id = interruptedRunId,
        responseMessageId = "recovery-response",
        status = AgentRunStatusDto.STREAMING,
        completedAt = null,
        executiveProvenance = lineage.copy(workItemId = interruptedWorkItemId.value),
    )
    val partial = "Recovered partial Executive response."
    f.runs.insert(interrupted, "recovery-key")
    // The partial reply is appended at the next free sequence number of the conversation.
    f.conversations.appendMessage(
        checkNotNull(f.conversations.messageById(completed.responseMessageId)).copy(
            id = interrupted.responseMessageId,
            body = partial,
            executiveProvenance = interrupted.executiveProvenance,
        ),
        f.conversations.nextSeq(c),
    )
    f.runs.update(interrupted, partial)

    val recovery = f.ungovernedRuntime()
    try {
        recovery.recoverInterruptedRuns()
        assertEquals(AgentRunStatusDto.INTERRUPTED, f.runs.byId(interruptedRunId)?.status)
        assertEquals(WorkItemStatus.CANCELLED, f.executives.loadWorkItem(interruptedWorkItemId)?.status)
        // The only governed call allowed is the original run's, so recovery must not resubmit the
        // work.
        assertEquals(1, f.governedCalls.get())
        assertEquals(
            ObjectiveStatus.CANCELLED,
            f.executives.loadObjectivesForTenant("owner-fixture", "business-fixture").single { it.id == objective.id }.status,
        )
        val recovered = f.conversations.messageById(interrupted.responseMessageId)!!
        assertFalse(recovered.body.contains(partial))
        // This raw SQL read shows that the stored body still holds the partial text the
        // conversation view hides.
        val privateBody = f.database.withConnection { connection ->
            connection.prepareStatement("SELECT body FROM message WHERE id = ?").use { statement ->
                statement.setString(1, interrupted.responseMessageId)
                statement.executeQuery().use { rows ->
                    assertTrue(rows.next())
                    rows.getString(1)
                }
            }
        }
        assertEquals(partial, privateBody, "The original diagnostic evidence must not be deleted")

        val deletion = f.service.deleteConversation(c, DeleteConversationRequest("governed-delete", confirm = true))
        assertIs<ServiceResult.Failure>(deletion)
        assertEquals("STATE_CONFLICT", deletion.code)
        assertNotNull(f.conversations.getConversation(c, "user-local"))
    } finally {
        // Shutting down in finally stops the runtime even when an assertion fails.
        recovery.shutdownAndJoin()
    }
}
