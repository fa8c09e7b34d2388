package app.host.hq

import app.shared.domain.AuthorityPolicy
import app.shared.domain.CanonicalExecutiveCatalogue
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

/** The executives' contracts Founder HQ reads: manifests, charters and authority policies by executive id, and the roster they belong to. */
class DefaultExecutiveManifestRegistry(
    private val executiveManifests: Map<String, ExecutiveManifest>,
    private val executiveCharters: Map<String, ExecutiveCharter>,
    private val executivePolicies: Map<String, AuthorityPolicy>,
    val roster: List<CanonicalExecutiveCatalogue.Entry>,
) {
    /**
     * Each lookup is a plain map read. An unknown id gives null, with no fallback to the roster.
     */
    fun manifest(executiveId: String): ExecutiveManifest? = executiveManifests[executiveId]

    fun charter(executiveId: String): ExecutiveCharter? = executiveCharters[executiveId]

    /**
     * A missing policy is null, not an empty policy.
     */
    fun authorityPolicy(executiveId: String): AuthorityPolicy? = executivePolicies[executiveId]

    /** Executive ids that hold a contract part but are not on the roster. */
    fun offRoster(): Set<String> = (executiveManifests.keys + executiveCharters.keys + executivePolicies.keys) - roster.map { it.id }.toSet()
}
