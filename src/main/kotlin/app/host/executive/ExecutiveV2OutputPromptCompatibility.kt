package app.host.executive

/**
 * The Executive V2 output contract every execution prompt carries: the section headers an
 * Executive answers in. COLTER, who synthesises the team's positions, also answers with an
 * executive synthesis. A prompt that already carries the contract is returned unchanged, so
 * repeated executions never stack the headers twice.
 */
object ExecutiveV2OutputPromptCompatibility {
    private const val MARKER = "Answer in these Markdown sections, in this order:"

    fun ensure(prompt: String, executiveId: String): String {
        // Only the marker is checked, so a prompt carrying it with other headers is left as it is.
        if (MARKER in prompt) return prompt
        // Trailing whitespace is cut so exactly one newline precedes the contract.
        return prompt.trimEnd() + "\n" + MARKER + "\n" + sections(executiveId).joinToString("\n")
    }

    /** The section headers [executiveId] answers in, in order (read back by [ExecutiveV2MarkdownOutput]). */
    fun sections(executiveId: String): List<String> =
        listOf("# Decision", "# Evidence", "# Uncertainty and contradictions") +
            (if (executiveId == "colter") listOf("# Executive synthesis") else emptyList()) +
            listOf("# Actions", "# Authority and handoffs")
}
