/*
 * Tests that stopping an executive chat run mid-stream interrupts the provider and cancels both
 * the run and its objective. It also checks that no streamed text reaches the response message,
 * that the work item's stored output clears, and that a later send on the same chat still
 * completes.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.AgentRunStatusDto
import app.shared.domain.Id
import app.shared.domain.ObjectiveStatus

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

suspend fun midstream_stop_cancels_provider_and_governed_work_item_without_late_output_then_next_send_works() = ExecutiveChatTest.Fixture().use { f ->
    val a = f.chat()
    f.join(a)
    val entered = CountDownLatch(1)
    val cancelled = AtomicBoolean(false)
    // Emits two chunks, then blocks until the stop interrupts the provider thread.
    f.setProviderStream { _, chunk ->
        chunk.invoke("First ")
        chunk.invoke("second ")
        entered.countDown()
        // The fresh latch is never counted down, so this wait ends only on interruption or after
        // ten seconds.
        try { CountDownLatch(1).await(10, TimeUnit.SECONDS) }
        catch (e: InterruptedException) { cancelled.set(true); throw e }
        chunk.invoke("forbidden late text")
    }
    val run = f.start(a, "stop")
    assertTrue(entered.await(5, TimeUnit.SECONDS))
    assertEquals(0L, f.runs.byId(run.id)!!.chunkSeq, "Unvalidated raw chunks must remain private")
    assertIs<ServiceResult.Ok<Unit>>(f.runtime.stop(a, run.id, "stop-key"))
    // Polls every 10 ms until the provider thread has seen its interrupt; withTimeout fails the
    // test after five seconds.
    withTimeout(5_000) { while (!cancelled.get()) delay(10) }
    val workId = Id(run.executiveProvenance!!.workItemId)
    // Polls every 10 ms until the lookup of the work item's stored executive output returns null,
    // failing after five seconds.
    withTimeout(5_000) {
        while (f.executives.loadExecutiveOutputForWorkItemForTenant(workId, "business-fixture") != null) delay(10)
    }
    assertEquals(AgentRunStatusDto.CANCELLED, f.runs.byId(run.id)?.status)
    assertFalse(f.conversations.messageById(run.responseMessageId)!!.body.contains("First second "))
    assertNull(f.executives.loadExecutiveOutputForWorkItemForTenant(workId, "business-fixture"))
    // Gives any late chunk time to arrive, so the next check would see it counted.
    delay(100)
    assertEquals(0L, f.runs.byId(run.id)?.chunkSeq)
    assertEquals(ObjectiveStatus.CANCELLED, f.executives.loadObjectivesForTenant("soren", "business-fixture").single().status)
    f.setProviderStream { _, chunk -> chunk("Next governed response") }
    val next = f.start(a, "next"); assertEquals(AgentRunStatusDto.COMPLETED, f.terminal(next).status)
}
