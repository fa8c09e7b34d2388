package app.host.attachment

import java.util.concurrent.atomic.AtomicReference

/** Records the prompt handed to the model and replies with a single canned chunk. */
suspend fun capturePromptAndReply(
    capturedAgentPrompt: AtomicReference<String>,
    prompt: String,
    onChunk: (String) -> Unit
) {
    // Stored before any output is emitted, so a reader sees the prompt once the chunk arrives.
    capturedAgentPrompt.set(prompt)
    // Exactly one chunk is emitted, regardless of the prompt's content.
    onChunk("Cabinet Food achieved the highest Q4 gross margin at 58% (142,000 NZD revenue).")
}
