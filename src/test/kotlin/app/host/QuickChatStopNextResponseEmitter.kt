/*
 * Emits one fixed reply and then ends, giving a short, complete stream.
 */
package app.host

import kotlinx.coroutines.flow.FlowCollector

private class QuickChatStopNextResponseEmitter {
    suspend operator fun invoke(flow: FlowCollector<String>) {
        flow.emit("Next response after Stop")
    }
}
