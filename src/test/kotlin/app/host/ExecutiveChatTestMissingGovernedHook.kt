/*
 * Checks that a runtime built without the governed hook refuses to start a run in a joined chat,
 * returning UNAVAILABLE and never calling the model directly.
 */
package app.host

import app.host.conversation.ServiceResult

import kotlin.test.assertEquals
import kotlin.test.assertIs

suspend fun missing_governed_hook_never_falls_back_to_direct_model_after_join() = ExecutiveChatTest.Fixture().use { f ->
    val a = f.chat(); f.join(a); val other = f.ungovernedRuntime()
    try {
        val result = other.start(a, f.trigger(a, "bypass"), "bypass")
        assertIs<ServiceResult.Failure>(result); assertEquals("UNAVAILABLE", result.code)
        assertEquals(0, f.directCalls.get())
    } finally { other.shutdownAndJoin() }
}
