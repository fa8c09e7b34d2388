/*
 * Checks that a join request is refused with STATE_CONFLICT while a generation run is still open,
 * and that the refused request records no join for the chat. It then stops the run, releases its
 * stream and confirms that the same chat can now join.
 */
package app.host

import app.host.conversation.ServiceResult
import app.shared.contracts.http.BringExecutiveRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull

suspend fun active_generation_requires_stop_before_join_without_changing_membership() = ExecutiveChatTest.Fixture().use { f ->
    val a = f.chat()
    val release = CompletableDeferred<Unit>()
    // The generation stays open until the test releases it.
    f.setDirectResponse { flow { release.await() } }
    val active = f.start(a, "active-before-join")
    withTimeout(5000) { f.awaitRunTermination(active) }
    assertIs<ServiceResult.Failure>(
        f.executiveService.join(
            a,
            BringExecutiveRequest("active-join", "business-fixture", "soren", consented = true),
        ),
    ).also { assertEquals("STATE_CONFLICT", it.code) }
    assertNull(f.joins[a])
    assertIs<ServiceResult.Ok<Unit>>(f.runtime.stop(a, active.id, "stop-active"))
    // The run is stopped before its stream is released, so the final join follows an explicit
    // stop.
    release.complete(Unit)
    assertNotNull(f.join(a))
}
