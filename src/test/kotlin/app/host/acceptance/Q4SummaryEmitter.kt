/*
 * Emits one canned Markdown summary whose bullets depend on facts found in the prompt, or throws a
 * simulated local runtime failure when the crash flag is set.
 */
package app.host.acceptance

import app.host.provider.ModelStreamEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ModelStreamEvent>.emitQ4Summary(
    simulateLocalRuntimeCrash: AtomicBoolean,
    prompt: String,
) {
    if (simulateLocalRuntimeCrash.get()) {
        throw IllegalStateException("Local llama-server connection reset on 127.0.0.1")
    }
    // Both strings are needed, so a prompt naming Cabinet Food without 58% drops that bullet.
    val includesCabinetMargin = prompt.contains("Cabinet Food") && prompt.contains("58%")
    val includesQ1Plan = prompt.contains("expand chilled shelf space")
    val response = buildString {
        appendLine("## Q4 Margin & Q1 Action Summary")
        if (includesCabinetMargin) {
            appendLine("- Highest margin line: **Cabinet Food** at **58%** gross margin ($142,000 NZD).")
        }
        if (includesQ1Plan) {
            appendLine("- Q1 Board Action: expand chilled shelf space by 25%.")
        }
    }
    // Even with no match, the heading is emitted on its own.
    emit(ModelStreamEvent.Text(response))
}
