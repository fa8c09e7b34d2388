package app.host.executive

import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationContributionDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecordedFounderDecisionDto
import kotlinx.datetime.Instant

/** An approval, backed by an acceptance record, for one exact model identity and the risks it may carry. */
data class ExecutiveModelRiskAttestation(
    val modelIdentity: ExecutiveModelIdentity,
    val approvedUseRisks: Set<ExecutiveModelUseRisk>,
    val acceptanceEvidenceId: String,
)

/**
 * What the host knows when it validates one answer: who asked, for which tenant and company, with
 * which model, and the evidence, decisions, contributions and delegations on record. Actions are
 * only classified when `allowsActionClassification` is set and an attestation covers the model.
 */
data class ExecutiveRecommendationContext(
    val executiveId: String,
    val tenantId: String,
    val companyId: String,
    val model: ExecutiveModelIdentity,
    val modelUseRisk: ExecutiveModelUseRisk,
    val generatedAtUtc: Instant,
    val evidence: List<RecommendationEvidenceDto>,
    val modelRiskAttestations: List<ExecutiveModelRiskAttestation> = emptyList(),
    val allowsActionClassification: Boolean = false,
    val founderDecisions: List<RecordedFounderDecisionDto> = emptyList(),
    val contributions: List<RecommendationContributionDto> = emptyList(),
    /** Domain -> delegated owner id -> the evidence id of the delegation record. */
    val delegations: Map<RecommendationAuthorityDomain, Map<String, String>> = emptyMap(),
    /** Whether the recorded founder decisions were read; without them no decision request can be checked. */
    val founderDecisionsRetrieved: Boolean = true,
    /** Whether every source the work requires was retrieved complete; when not, nothing may be delivered. */
    val requiredEvidenceComplete: Boolean = true,
)
