package app.host.executive

import app.shared.domain.AuthorityPolicy
import app.shared.domain.ExecutiveCharter
import app.shared.domain.ExecutiveManifest

/**
 * The canonical Executive runtimes in team order (the order of [ExecutiveOutputExecutiveRegistry]):
 * each one's manifest, charter and authority policy. A benchmark corpus or a scorecard for a role
 * outside this list belongs to no runtime.
 */
object CanonicalExecutiveRuntimeRegistry {
    data class Definition(val manifest: ExecutiveManifest, val charter: ExecutiveCharter, val authorityPolicy: AuthorityPolicy)

    /**
     * The order here is the team order. Ids must be unique, because [definition] returns the first
     * match and a repeated id would hide the later entry.
     */
    val definitions: List<Definition> = listOf(
        Definition(ColterManifest.manifest, ColterManifest.charter, ColterManifest.authorityPolicy),
        Definition(AxiomManifest.manifest, AxiomManifest.charter, AxiomManifest.authorityPolicy),
        Definition(CalderManifest.manifest, CalderManifest.charter, CalderManifest.authorityPolicy),
        Definition(OrionManifest.manifest, OrionManifest.charter, OrionManifest.authorityPolicy),
        Definition(RhysManifest.manifest, RhysManifest.charter, RhysManifest.authorityPolicy),
        Definition(EzraManifest.manifest, EzraManifest.charter, EzraManifest.authorityPolicy),
        Definition(AriaManifest.manifest, AriaManifest.charter, AriaManifest.authorityPolicy),
        Definition(JunoManifest.manifest, JunoManifest.charter, JunoManifest.authorityPolicy),
        Definition(SorenManifest.manifest, SorenManifest.charter, SorenManifest.authorityPolicy),
    )

    /**
     * Null for any id not in [definitions]. The match is exact, so case matters.
     */
    fun definition(id: String): Definition? = definitions.firstOrNull { it.manifest.id == id }
}
