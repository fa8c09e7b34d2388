package app.host.institution

/**
 * Keeps the institution on its mission: acquiring the first independent CALDER design partner.
 * Work is scored by how much of its wording speaks to that mission (prospects, customer fit,
 * channels, offers, evidence); work that drifts to another venture or to polishing the product
 * scores low and is refused.
 */
class MissionFidelityGate {

    /** Null when the objective, its focus and its action together stay on mission; else why not. */
    fun check(objective: String, focus: String, action: String): String? {
        // Splitting can leave empty strings at the edges, and those are filtered out; stop words
        // are dropped so they do not dilute the ratio.
        val words = "$objective $focus $action".lowercase().split(Regex("[^a-z0-9]+"))
            .filter { it.isNotBlank() && it !in STOP_WORDS }
        val hits = words.count { it in MISSION_VOCABULARY }
        // "acquire first design partner via outreach" keeps six words with five hits (all but
        // "via"), so 5/6 = 0.83 and it passes.
        val score = if (words.isEmpty()) 0.0 else hits.toDouble() / words.size
        // Both bounds must hold: "customer" alone scores 1.0 but has one hit and fails.
        if (hits >= MIN_HITS && score >= MIN_SCORE) return null
        return "mission drift: '$objective' scores %.2f against the design-partner mission (needs %.2f)".format(score, MIN_SCORE)
    }

    private companion object {
        const val MIN_HITS = 2
        const val MIN_SCORE = 0.4

        val STOP_WORDS = setOf(
            "a", "an", "the", "for", "of", "to", "and", "or", "in", "on", "with", "by", "is", "at", "as", "its", "each",
            "from", "be", "it", "any", "no", "before", "until", "when", "only", "after",
        )

        val MISSION_VOCABULARY = setOf(
            "acquire", "acquisition", "first", "independent", "calder", "design", "partner", "partners", "prospect",
            "prospects", "icp", "customer", "customers", "segment", "fit", "evidence", "verify", "verified", "mission",
            "buyer", "need", "offer", "channel", "outreach", "introduction", "lawful", "permitted", "public", "market",
            "pilot", "dependency", "dependencies", "contact",
        )
    }
}
