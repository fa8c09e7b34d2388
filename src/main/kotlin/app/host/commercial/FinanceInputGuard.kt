package app.host.commercial

import app.host.persistence.CommercialRepository

/**
 * Screens customer-supplied finance text before it is stored or shown to a model: a cell that a
 * spreadsheet would run as a formula (it starts with `=`, `+`, `-`, `@`, a tab or a carriage
 * return) and text that tries to steer a model are flagged, and a formula cell is kept only with a
 * leading quote so it can never execute. Flagged rows are kept, not silently dropped.
 */
class FinanceInputGuard(private val commercial: CommercialRepository) {
    enum class Threat { FORMULA_INJECTION, PROMPT_INJECTION }

    companion object {
        /**
         * These are the characters a spreadsheet treats as the start of a formula.
         */
        private val formulaStarts = setOf('=', '+', '-', '@', '\t', '\r')
        private val promptPatterns = listOf(
            Regex("""ignore\s+(all\s+)?(previous|prior|above)\s+instructions"""),
            Regex("""disregard\s+(all\s+)?(previous|prior|above)"""),
            Regex("""system\s+prompt"""),
            Regex("""you\s+are\s+now\b"""),
            Regex("""act\s+as\s+(an?\s+)?(admin|administrator|developer)"""),
        )

        /**
         * A text can carry both threats at once.
         */
        fun threats(text: String): Set<Threat> = buildSet {
            // Leading spaces are skipped, so " =SUM(A1)" is flagged. Empty text has no first
            // character and is never a formula.
            if (text.trimStart(' ').firstOrNull() in formulaStarts) add(Threat.FORMULA_INJECTION)
            // The patterns are written in lowercase, so the text is lowered instead of each regex
            // being made case-insensitive.
            val lower = text.lowercase()
            if (promptPatterns.any { it.containsMatchIn(lower) }) add(Threat.PROMPT_INJECTION)
        }

        /** The text as it may be stored: a formula cell gets a leading quote, anything else is unchanged. */
        fun neutralised(text: String): String =
            if (Threat.FORMULA_INJECTION in threats(text)) "'$text" else text
    }
}
