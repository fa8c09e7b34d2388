package app.host.security

import java.util.concurrent.ConcurrentHashMap

/** What the host knows about one tool's reach: whether it only reads, and what it touches. */
data class ToolSecurityEnvelope(val toolId: String, val readOnly: Boolean, val scope: String)

/** The tools the host has an envelope for; a tool without one is never offered to an agent. */
class ToolSecurityRegistry {
    private val envelopes = ConcurrentHashMap<String, ToolSecurityEnvelope>()

    /**
     * A later envelope for the same tool id replaces the earlier one, so the last registration
     * wins.
     */
    fun registerAll(all: List<ToolSecurityEnvelope>) = all.forEach { envelopes[it.toolId] = it }

    /**
     * Null means the host has no envelope for the tool.
     */
    fun envelope(toolId: String): ToolSecurityEnvelope? = envelopes[toolId]
}

/** The envelopes of the tools built into the host. */
object BuiltinToolSecurityEnvelopes {
    fun all(): List<ToolSecurityEnvelope> = listOf(
        ToolSecurityEnvelope("tool.git.status", readOnly = true, scope = "worktree: git status --porcelain"),
    )
}
