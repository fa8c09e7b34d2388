package app.shared.domain

/**
 * Reference prefixes that name no real outside evidence: tests, fixtures, samples, simulations,
 * shadow or self-produced runs, and anything unverified, stale, contradicted or blocked.
 */
private val nonExternalEvidencePrefixes = listOf(
    "synthetic", "simulated", "fixture", "sample:", "test:", "shadow", "controlled-runtime", "customer-zero",
    "self-compile", "self-review", "internal", "unverified", "unknown", "contradicted", "blocked", "rights-blocked",
    "stale", "superseded",
)

/**
 * Whether [reference] is blank or names no real outside evidence (case and padding ignored). One
 * rule for every commercial check, so a ledger, a payment and a capital metric never disagree.
 */
fun isNonExternalEvidenceRef(reference: String?): Boolean {
    // Null, blank and padded references are normalised first, so both null and "   " end up empty
    // and count as non-external.
    val ref = reference?.trim()?.lowercase().orEmpty()
    // A prefix hit is enough: "  Fixture:a " trims and lowers to "fixture:a" and counts as
    // non-external, while "evidence:x" passes.
    return ref.isEmpty() || nonExternalEvidencePrefixes.any(ref::startsWith)
}
