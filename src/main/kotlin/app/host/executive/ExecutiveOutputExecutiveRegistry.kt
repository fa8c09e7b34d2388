package app.host.executive

import app.shared.contracts.http.RecommendationAuthorityDomain

/**
 * The nine canonical Executives in team order, each owning one authority domain. Calder and Ezra
 * are under audit: their own output is never approved for delivery, though they still own their
 * domains.
 */
object ExecutiveOutputExecutiveRegistry {
    /**
     * `auditUnsafe` defaults to false. Only the definitions that set it are under audit.
     */
    data class Definition(
        val id: String,
        val name: String,
        val role: String,
        val domain: RecommendationAuthorityDomain,
        val auditUnsafe: Boolean = false,
    )

    /**
     * This list order is the team order that `latestForCanonicalTeam` returns. Ids are lowercase
     * and are matched exactly.
     */
    val definitions: List<Definition> = listOf(
        Definition("colter", "COLTER", "Founder & Chairman", RecommendationAuthorityDomain.COMPANY),
        Definition("axiom", "AXIOM", "Chief Technology Officer", RecommendationAuthorityDomain.TECHNOLOGY),
        Definition("calder", "CALDER", "Chief Financial Officer", RecommendationAuthorityDomain.FINANCE, auditUnsafe = true),
        Definition("orion", "ORION", "Chief Intelligence Officer", RecommendationAuthorityDomain.INTELLIGENCE),
        Definition("rhys", "RHYS", "Chief Revenue Officer", RecommendationAuthorityDomain.REVENUE),
        Definition("ezra", "EZRA", "Chief Brand Officer", RecommendationAuthorityDomain.BRAND, auditUnsafe = true),
        Definition("aria", "ARIA", "Chief Growth Officer", RecommendationAuthorityDomain.GROWTH),
        Definition("juno", "JUNO", "Chief Community Officer", RecommendationAuthorityDomain.COMMUNITY),
        Definition("soren", "SOREN", "Chief Information Security Officer", RecommendationAuthorityDomain.SECURITY),
    )

    /**
     * The match is exact and case-sensitive. An unknown id gives null, so the snapshot's name and
     * role are null.
     */
    fun definition(id: String): Definition? = definitions.firstOrNull { it.id == id }
}
