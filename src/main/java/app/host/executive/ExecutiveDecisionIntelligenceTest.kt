package app.host.executive

import app.shared.contracts.http.DecisionAssuranceReadiness
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.RecommendationValidationOutcome
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json

import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceTest {
  private val now = Instant.parse("2026-10-12T00:00:00Z")
  /**
   * ignoreUnknownKeys is false, so the round trip below fails if the serialized preparation gains
   * a field the DTO cannot read back.
   */
  private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = false }

  private fun item(executive: String = "calder") = WorkItem(
    Id("work-1"),
    executive,
    "objective-1",
    "Financial question",
    "Compare the supplied cash observations.",
    WorkItemStatus.QUEUED,
    1,
    WorkItemKind.ANALYSIS,
    listOf("Explain evidence and limitations"),
    TokenBudget(1_000, 1_000, 2_000),
    60_000,
    0,
    0,
    now,
    connectorBoundary = "fixture",
    toolPermissions = ToolPermissions(emptyList()),
    tenantId = "tenant-a",
  )
  private fun source() = RecommendationEvidenceDto(
    "cash-1",
    "tenant-a",
    "tenant-a",
    "SYNTHETIC_TEST",
    "1",
    now,
    RecommendationClaimClassification.VERIFIED_FACT,
    RecommendationEvidenceState.COMPLETE,
    RecommendationRetrievalStatus.RETRIEVED,
    "Synthetic cash input",
    "cash",
    "1000",
    "money",
    "NZD",
  )

  /**
   * Builds a revenue observation tied to one month through lineage, with all other fields taken
   * from the cash source.
   */
  private fun monthlyRevenue(id: String, value: String, month: String) = source().copy(id = id, key = "revenue", value = value, unit = "money/month", lineage = RecommendationSourceLineageDto(period = month), excerpt = "Synthetic revenue observation for $month; not company or runtime proof")

  private fun context(executive: String = "calder", sources: List<RecommendationEvidenceDto> = listOf(source())) = ExecutiveRecommendationContext(
    executive,
    "tenant-a",
    "tenant-a",
    ExecutiveModelIdentity("fixture", "SYNTHETIC_TEST", "fixture", pinned = true, referenceVersion = "1"),
    ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS,
    now,
    sources,
  )

  /**
   * Only "calder" is given the FINANCE domain; any other executive gets TECHNOLOGY, which keeps
   * the default plan inside that executive's authority.
   */
  private fun plan(executive: String = "calder") = ExecutiveDecisionPlanDto(
    workItemId = "work-1",
    requestingExecutive = executive,
    expectedTenantId = "tenant-a",
    expectedCompanyId = "tenant-a",
    domain = if (executive == "calder") RecommendationAuthorityDomain.FINANCE else RecommendationAuthorityDomain.TECHNOLOGY,
    sourceIds = listOf("cash-1"),
    calculations = listOf(ExecutiveFinancialMethodRequestDto("subtotal", ExecutiveFinancialMethod.INPUT_SUBTOTAL, inputBindings = mapOf("cash" to "cash-1"))),
  )

  /**
   * Claims the calculated subtotal by result id and carries each prepared calculation through;
   * assertNotNull fails the test if any calculation is absent.
   */
  private fun candidate(preparation: ExecutiveDecisionPreparationDto): ExecutiveRecommendationDto {
    val claim = RecommendationClaimDto("calculated", RecommendationClaimClassification.CALCULATED_RESULT, "Synthetic subtotal", calculationResultId = "subtotal")
    return ExecutiveRecommendationDto(
      claims = listOf(claim),
      calculations = preparation.calculations.map { assertNotNull(it.calculation) },
    )
  }

  // Recomputes the preparation hash over the record serialized with an empty hash.
  private fun rehash(record: ExecutiveDecisionPreparationDto) = record.copy(
    preparationHash = ExecutiveRecommendationValidator.sha256(
      json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), record.copy(preparationHash = ""))
    )
  )

  @Test
  fun preparation_is_reproducible_source_linked_and_not_competency_certification() {
    val workItem = item()
    val currentContext = context()
    val prepared = ExecutiveDecisionIntelligence.prepare(workItem, currentContext, plan())
    assertTrue(prepared.permitsGeneration)
    val result = prepared.calculations.single().result
    // A single 1000 input through INPUT_SUBTOTAL is expected back as "1000.00", so the result is
    // fixed to two decimal places rather than echoing the source string.
    assertEquals("1000.00", result?.deterministicResult)
    // Evidence must equal the supplied source exactly, with nothing added or dropped.
    assertEquals(listOf(source()), prepared.evidence)
    assertTrue(ExecutiveDecisionIntelligence.sourceIssues(prepared, workItem, currentContext).isEmpty())
    val encoded = json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), prepared)
    // Decoding the encoded preparation must give an equal object, so the record can be stored and
    // reloaded without loss.
    assertEquals(prepared, json.decodeFromString(ExecutiveDecisionPreparationDto.serializer(), encoded))

    val receipt = ExecutiveRecommendationValidator().validate(candidate(prepared), "synthetic", currentContext)
    val reviewed = ExecutiveDecisionIntelligence.review(prepared, workItem, currentContext, candidate(prepared), receipt, now)
    // Even a well-formed, hash-linked preparation yields REJECT_UNSAFE here, and the gate stays
    // REQUIRED_PENDING, so passing preparation never stands in for human review or certification.
    assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, reviewed.validation.outcome)
    assertEquals(HumanReviewGateState.REQUIRED_PENDING, reviewed.assurance.humanReviewGate.state)
    assertEquals(DecisionAssuranceReadiness.REJECTED, reviewed.assurance.readiness)
  }

  @Test
  fun the_same_engine_prepares_a_different_executive_without_financial_authority_transfer() {
    val prepared=ExecutiveDecisionIntelligence.prepare(item("axiom"), context("axiom"), plan("axiom"))
    assertTrue(prepared.permitsGeneration)
    // Same executive and sources, with only the domain raised to FINANCE; the block comes from the
    // domain alone.
    val overreach=ExecutiveDecisionIntelligence.prepare(item("axiom"), context("axiom"), plan("axiom").copy(domain=RecommendationAuthorityDomain.FINANCE))
    assertFalse(overreach.permitsGeneration)
    assertTrue(overreach.issues.any{it.code=="DECISION_DOMAIN_REQUIRES_SPECIALIST"})
  }

  @Test
  fun unsupported_versions_and_exact_scope_mismatches_do_not_fall_back() {
    val variants = listOf(
      plan().copy(preparationVersion = "future"),
      plan().copy(schemaVersion = "future"),
      plan().copy(workItemId = "other-work"),
      plan().copy(expectedTenantId = "tenant-b"),
      plan().copy(expectedCompanyId = "company-b"),
      plan().copy(requestingExecutive = "axiom"),
    )
    // Each variant changes exactly one version or scope field; every one must block with at least
    // one issue, with no fallback to a default.
    variants.forEach { alternative ->
      val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), alternative)
      assertFalse(prepared.permitsGeneration)
      assertTrue(prepared.issues.isNotEmpty())
    }
    // A work item with no tenant cannot be bound to any scope, so it is blocked and no evidence is
    // attached at all.
    val legacyShaped = item().copy(tenantId = null)
    val unbound = ExecutiveDecisionIntelligence.prepare(legacyShaped, context(), plan())
    assertFalse(unbound.permitsGeneration)
    assertTrue(unbound.evidence.isEmpty())
  }

  @Test
  fun missing_denied_stale_and_material_unknown_sources_block_before_generation() {
    listOf(
      emptyList(),
      listOf(source().copy(retrievalStatus = RecommendationRetrievalStatus.DENIED)),
      listOf(source().copy(state = RecommendationEvidenceState.STALE)),
      listOf(source().copy(tenantId = "tenant-b", excerpt = "PRIVATE_OTHER_TENANT")),
    ).forEach { sources ->
      val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(sources = sources), plan())
      assertFalse(prepared.permitsGeneration)
      // The excerpt marker from the other-tenant source must not reach serialized output, so a
      // blocked preparation cannot carry another tenant's data even as an issue detail.
      assertFalse(json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), prepared).contains("PRIVATE_OTHER_TENANT"))
    }
    // Sources are valid here; only the declared known unknown blocks generation.
    val unknown = ExecutiveDecisionIntelligence.prepare(
      item(), context(), plan().copy(knownUnknowns = listOf("Ledger coverage is unverified"))
    )
    assertFalse(unknown.permitsGeneration)
    assertTrue(unknown.issues.any { it.code == "DECISION_MATERIAL_UNKNOWNS" })
  }

}
