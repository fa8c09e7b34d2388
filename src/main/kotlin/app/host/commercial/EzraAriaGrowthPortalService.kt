package app.host.commercial

import app.host.persistence.Database
import app.host.persistence.ExecutivePortalRecords
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** ARIA's growth plan: an objective and the experiments to test it, internal until published. */
@Serializable
data class GrowthPlan(val planId: String, val tenantId: String, val objective: String, val experiments: List<String>, val createdAt: Instant)

/** EZRA's internal material; any money figure it quotes is Calder's settled cash, never a receivable. */
@Serializable
data class NarrativeMaterial(
    val materialId: String,
    val tenantId: String,
    val title: String,
    val claims: List<String>,
    val settledCashCitedCents: Long,
    val internalOnly: Boolean,
    val createdAt: Instant,
)

/** A try at live publication and, when refused, the gate that refused it. */
@Serializable
data class PublicationAttempt(val materialId: String, val channel: String, val published: Boolean, val blockedBy: String?, val attemptedAt: Instant)

/**
 * ARIA (growth objectives and experiments) and EZRA (brand narrative and public posts). Live
 * LinkedIn publication goes through the provider's approval of this host's app; until that outside
 * approval is recorded the gate waits, and every publication attempt is refused and kept.
 */
class EzraAriaGrowthPortalService(database: Database, private val calderService: CalderPortalService) {
    private val plans = ExecutivePortalRecords(database, "ezra-aria", "growth-plan", GrowthPlan.serializer())
    private val materials = ExecutivePortalRecords(database, "ezra-aria", "narrative-material", NarrativeMaterial.serializer())
    private val attempts = ExecutivePortalRecords(database, "ezra-aria", "publication-attempt", PublicationAttempt.serializer())

    /** No provider approval reaches this build, so the LinkedIn gate stays WAITING_PROVIDER_APPROVAL. */
    fun linkedInGateStatus(tenantId: String): String = LINKEDIN_WAITING

    fun planGrowth(tenantId: String, planId: String, objective: String, experiments: List<String>): GrowthPlan {
        require(objective.isNotBlank() && experiments.isNotEmpty()) { "A growth plan needs an objective and an experiment" }
        // Validation runs before the lookup, so even a repeat call for an existing plan needs a
        // non-blank objective and an experiment. An existing planId returns the stored plan
        // unchanged, and the new objective and experiments are dropped.
        return plans.find(tenantId, planId) ?: GrowthPlan(planId, tenantId, objective, experiments, Clock.System.now()).also { plans.put(tenantId, planId, it) }
    }

    /**
     * The settled cash figure is read once, when the material is created. Later calls with the
     * same materialId return the stored figure, not the current position.
     */
    fun prepareInternalMaterial(tenantId: String, materialId: String, title: String, claims: List<String>): NarrativeMaterial =
        materials.find(tenantId, materialId) ?: NarrativeMaterial(
            materialId, tenantId, title, claims, calderService.position(tenantId).settledCashCents, internalOnly = true, createdAt = Clock.System.now(),
        ).also { materials.put(tenantId, materialId, it) }

    fun publishToLinkedIn(tenantId: String, materialId: String): PublicationAttempt {
        // An unknown material throws before any attempt is recorded.
        materials.find(tenantId, materialId) ?: throw IllegalStateException("No material $materialId for this tenant")
        val gate = linkedInGateStatus(tenantId)
        // published is always false here. blockedBy names the gate and its status, e.g.
        // "LINKEDIN_PROVIDER_GATE:WAITING_PROVIDER_APPROVAL".
        val attempt = PublicationAttempt(materialId, "LINKEDIN", published = false, blockedBy = "LINKEDIN_PROVIDER_GATE:$gate", attemptedAt = Clock.System.now())
        // Keying by materialId plus timestamp keeps each refused attempt as its own record,
        // instead of one per material.
        attempts.put(tenantId, "$materialId@${attempt.attemptedAt}", attempt)
        return attempt
    }

    fun plans(tenantId: String): List<GrowthPlan> = plans.list(tenantId)
    fun materials(tenantId: String): List<NarrativeMaterial> = materials.list(tenantId)
    fun publicationAttempts(tenantId: String): List<PublicationAttempt> = attempts.list(tenantId)

    private companion object {
        const val LINKEDIN_WAITING = "WAITING_PROVIDER_APPROVAL"
    }
}
