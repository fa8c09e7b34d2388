package app.host.executive

/**
 * Compares the executive manifests discovered in a deployment with the canonical roster. The
 * roster wins: a missing, unknown or duplicated executive is a blocker, a differing title or name
 * is drift that is reported while the canonical value is kept.
 */
class CanonicalAuthorityGate(private val obsidian: LocalObsidianGateway) {
    /** One manifest as found at [source] (a file, a registry, a fixture). */
    data class DiscoveredManifest(val id: String, val name: String, val title: String, val department: String, val source: String)

    data class AuthorityReport(val blockers: List<String>, val drift: List<String>)

    fun evaluate(discovered: List<DiscoveredManifest>): AuthorityReport {
        val blockers = mutableListOf<String>()
        val drift = mutableListOf<String>()
        val ids = discovered.map { it.id }
        CanonicalRoster.CANONICAL.filter { it.id !in ids }.forEach { blockers += "gate-b: canonical executive ${it.id} not discovered" }
        discovered.filter { !CanonicalRoster.isCanonical(it.id) }.forEach { blockers += "gate-b: ${it.id} (${it.source}) is not a canonical executive" }
        /**
         * Each duplicated id is reported once, however many times it appears.
         */
        ids.groupBy { it }.filterValues { it.size > 1 }.keys.forEach { blockers += "gate-b: $it discovered more than once" }
        discovered.forEach { manifest ->
            val canonical = CanonicalRoster.CANONICAL.firstOrNull { it.id == manifest.id } ?: return@forEach
            // The manifest's title is compared with the roster's role. Only a report is produced
            // and no stored value changes.
            if (manifest.title != canonical.role) drift += "gate-b: ${manifest.id} title '${manifest.title}' differs from canonical '${canonical.role}' (canonical kept)"
            if (manifest.name != canonical.name) drift += "gate-b: ${manifest.id} name '${manifest.name}' differs from canonical '${canonical.name}' (canonical kept)"
        }
        return AuthorityReport(blockers, drift)
    }
}
