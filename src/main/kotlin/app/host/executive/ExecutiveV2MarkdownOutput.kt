package app.host.executive

import java.util.Locale

/**
 * An Executive V2 Markdown answer (stored as version [VERSION]) read back: its sections
 * ([ExecutiveV2OutputPromptCompatibility.sections]) and what it states, with each required part it
 * lacks named in [gaps]. An answer with none of the sections is [malformed]. Nothing here is
 * verified: a FACT line is what the answer claims, not a checked fact.
 */
class ExecutiveV2MarkdownOutput(text: String, executiveId: String) {
    private val required = ExecutiveV2OutputPromptCompatibility.sections(executiveId)
    private val sections: Map<String, List<String>> = buildMap<String, MutableList<String>> {
        var current: MutableList<String>? = null
        // Lines are trimmed, so indented headers still count.
        for (line in text.lines().map(String::trim)) {
            if (line.startsWith("# ")) {
                // Only an exact required header opens a section, so "# decision" does not. Lines
                // under any other header are dropped until the next known one. A repeated header
                // appends to the same list. "## " lines are not headers here.
                current = if (line in required) getOrPut(line) { mutableListOf() } else null
            } else if (line.isNotEmpty()) {
                // Blank lines and lines before the first known header are dropped.
                current?.add(line)
            }
        }
    }

    /** Whether the answer holds none of the governed sections. */
    val malformed: Boolean = sections.isEmpty()

    private val actions: List<Map<String, String>> = buildList {
        var current: MutableMap<String, String>? = null
        for (line in sections["# Actions"].orEmpty()) {
            if (line.startsWith("## ")) {
                // Every "## " line opens a new action, even one that lists no fields; lines before
                // the first one are ignored.
                current = mutableMapOf<String, String>().also(::add)
            } else {
                field(line)?.let { (label, value) -> current?.put(label, value) }
            }
        }
    }

    private val evidence = sections["# Evidence"].orEmpty()
    /**
     * A repeated label keeps its last value.
     */
    private val uncertainty = sections["# Uncertainty and contradictions"].orEmpty().mapNotNull(::field).toMap()
    private val authority = sections["# Authority and handoffs"].orEmpty().mapNotNull(::field).toMap()

    /**
     * Null when the section is absent or has no lines; the section's lines are joined with spaces.
     */
    val decision: String? = sections["# Decision"]?.joinToString(" ")?.takeIf { it.isNotBlank() }
    val factualClaims: List<String> = prefixed("FACT:")
    val inferences: List<String> = prefixed("INFERENCE:")
    val unknowns: List<String> = prefixed("UNKNOWN:") + listOfNotNull(uncertainty["unknowns"])
    val recommendations: List<String> = actions.mapNotNull { it["recommendation"] }

    /** The actions that wait on someone's approval, as "gate: recommendation". */
    val decisionsRequired: List<String> = actions.mapNotNull { action ->
        val gate = action["approval gate"]?.takeUnless { it.equals("none", ignoreCase = true) } ?: return@mapNotNull null
        "$gate: ${action["recommendation"].orEmpty()}"
    }

    /** Each required part the answer lacks, one sentence each. */
    val gaps: List<String> = if (malformed) emptyList() else buildList {
        // A header with no lines is reported as missing, like an absent one.
        required.filter { sections[it].isNullOrEmpty() }.forEach { add("The output has no ${it.removePrefix("# ")} section.") }
        if (sections["# Actions"] != null && actions.isEmpty()) add("The Actions section states no action.")
        actions.forEachIndexed { index, action ->
            ACTION_FIELDS.filter { it !in action }.forEach { add("Action ${index + 1} has no $it.") }
        }
        // Per-field gaps are listed only when the header exists; an absent section yields the
        // single gap above.
        if (sections["# Uncertainty and contradictions"] != null) {
            UNCERTAINTY_FIELDS.filter { it !in uncertainty }.forEach { add("The uncertainty section has no $it.") }
        }
        if (sections["# Authority and handoffs"] != null) {
            AUTHORITY_FIELDS.filter { it !in authority }.forEach { add("The authority section has no $it.") }
        }
    }

    /**
     * Prefixes are case-sensitive and read only from the Evidence section; a prefix with nothing
     * after it is dropped.
     */
    private fun prefixed(prefix: String): List<String> =
        evidence.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix).trim() }.filter(String::isNotEmpty)

    /** "Label: value" with a non-blank value, the label in lower case. */
    private fun field(line: String): Pair<String, String>? {
        // The first colon splits, so "Owner: ops: night" gives ("owner", "ops: night"); a leading
        // colon means no label.
        val colon = line.indexOf(':').takeIf { it > 0 } ?: return null
        val value = line.substring(colon + 1).trim().takeIf(String::isNotEmpty) ?: return null
        // Locale.ROOT keeps label matching independent of the default locale.
        return line.substring(0, colon).trim().lowercase(Locale.ROOT) to value
    }

    companion object {
        /** The stored version of an Executive V2 Markdown answer. */
        const val VERSION = "executive-v2-markdown-v1"

        private val ACTION_FIELDS = listOf(
            "owner", "action state", "recommendation", "approval gate", "specialist dependency", "evidence needed",
            "success test", "failure condition",
        )
        private val UNCERTAINTY_FIELDS = listOf("unknowns", "conflict", "decision-changing evidence")
        private val AUTHORITY_FIELDS = listOf("may do", "refuses", "handoff")
    }
}
