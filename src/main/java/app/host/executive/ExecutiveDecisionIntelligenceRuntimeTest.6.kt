package app.host.executive

import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.FounderDecisionRequestDto
import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationClaimDto
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationEvidenceState
import app.shared.contracts.http.RecommendationRetrievalStatus
import app.shared.contracts.http.RecordedFounderDecisionDto
import app.shared.contracts.http.RecordedFounderDecisionStatus
import app.shared.domain.DecisionState
import app.shared.domain.FactFreshness
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceRuntimeTest {
    @Test
    fun `unresolved brain records without eligible approval metadata gain no recorded authority`() {
        Fixture().use { f ->
            val item = f.item()
            val original = f.brainDecision()
            f.brain.insertDecision("tenant-a", original, original.state.name)
            // Each variant leaves the rest of the approval intact and changes one field: none at
            // all, a padded, upper-cased approver, an expiry one day after now, or a REJECTED
            // outcome. None of them may count as an eligible approval.
            val approvals = listOf(
                null,
                original.approvalOutcome!!.copy(approvedBy = "  CALDER  "),
                original.approvalOutcome!!.copy(expiresAt = Clock.System.now().plus(1.toDuration(DurationUnit.DAYS))),
                original.approvalOutcome!!.copy(decision = "REJECTED"),
            )
            // These states are unresolved, so only an eligible approval could give the record
            // recorded authority. The loop checks every state against every approval variant.
            listOf(
                DecisionState.BLOCKED,
                DecisionState.DRAFT,
                DecisionState.UNDER_REVIEW,
                DecisionState.AWAITING_APPROVAL,
            ).forEach { state ->
                approvals.forEach { approval ->
                    val record = original.copy(state = state, approvalOutcome = approval)
                    f.brain.updateDecision("tenant-a", record, record.state.name)
                    val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
                    assertTrue(prepared.founderDecisions.isEmpty(), "No eligible approval at $state")
                    // Preparing inputs must leave the stored brain record unchanged, including any
                    // approval it carries.
                    assertEquals(record, f.brain.loadDecision("tenant-a", original.decisionId))
                }
            }
        }
    }

    @Test
    fun `current and resolved brain decision states keep their existing meanings`() {
        Fixture().use { f ->
            val item = f.item()
            val original = f.brainDecision()
            f.brain.insertDecision("tenant-a", original, original.state.name)
            // APPROVED and the later lifecycle states all read as ACTIVE. SUPERSEDED stays
            // SUPERSEDED, and RETIRED is reported as EXPIRED.
            listOf(
                DecisionState.APPROVED to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.ACTIVE to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.IMPLEMENTED to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.VERIFIED to RecordedFounderDecisionStatus.ACTIVE,
                DecisionState.SUPERSEDED to RecordedFounderDecisionStatus.SUPERSEDED,
                DecisionState.RETIRED to RecordedFounderDecisionStatus.EXPIRED,
            ).forEach { (state, expected) ->
                val record = original.copy(state = state)
                f.brain.updateDecision("tenant-a", record, record.state.name)
                val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
                assertEquals(expected, prepared.founderDecisions.single().status)
                assertEquals(record, f.brain.loadDecision("tenant-a", original.decisionId))
            }
            // REJECTED is the resolved state that yields no founder decision at all, unlike
            // SUPERSEDED and RETIRED, which still appear with a status.
            val rejected = original.copy(state = DecisionState.REJECTED)
            f.brain.updateDecision("tenant-a", rejected, rejected.state.name)
            assertTrue(
                f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item)).founderDecisions.isEmpty(),
            )
            assertEquals(rejected, f.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    @Test
    fun `current fact review reminders do not override actual source freshness or conflicts`() {
        Fixture().use { f ->
            val item = f.item()
            val fact = f.founderFact()
            // A verification one day old keeps the fact current, so any UNKNOWN result below comes
            // from freshness or conflicts, not from review age.
            val original = fact.copy(lastVerifiedAt = Clock.System.now().minus(1.toDuration(DurationUnit.DAYS)))
            // A recent review does not outweigh AGING or STALE freshness or any conflicting
            // evidence. Each of these drops the status to UNKNOWN.
            listOf(
                original to RecordedFounderDecisionStatus.ACTIVE,
                original.copy(freshness = FactFreshness.AGING) to RecordedFounderDecisionStatus.UNKNOWN,
                original.copy(freshness = FactFreshness.STALE) to RecordedFounderDecisionStatus.UNKNOWN,
                original.copy(conflictingEvidence = listOf("synthetic-conflicting-evidence")) to RecordedFounderDecisionStatus.UNKNOWN,
            ).forEach { (candidate, expected) ->
                f.facts.updateFact(candidate)
                val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
                assertEquals(expected, prepared.founderDecisions.single().status)
                // Preparing inputs must not write back to the fact store.
                assertEquals(candidate, f.facts.loadFact("tenant-a", original.factId))
            }
        }
    }

    @Test
    fun `a blocked historical brain approval cannot be reused as current verified evidence`() {
            Fixture().use { f ->
                val item = f.item(id = "axiom")
                val original = f.brainDecision()
                f.brain.insertDecision("tenant-a", original, original.state.name)
                // Blocking goes through governance rather than a direct store update, so the
                // stored record is whatever the transition produced, and line 142 compares against
                // that returned value.
                val blocked = f.governance().transitionDecision("calder", original.decisionId, DecisionState.BLOCKED, "tenant-a")
                val evidenceId = "brain-decision:${original.decisionId}"
                val prepared = f.runtime.prepareDecisionInputs(
                    item,
                    "tenant-a",
                    f.model,
                    Clock.System.now(),
                    emptyList(),
                    f.plan(item).copy(evidenceIds = listOf(evidenceId)),
                )
                // A blocked decision cited as evidence resolves only to PARTIAL, and PARTIAL
                // evidence alone is enough to stop generation.
                assertEquals(RecommendationEvidenceState.PARTIAL, prepared.evidence.single().state)
                assertFalse(prepared.permitsGeneration)
                val candidate = ExecutiveRecommendationDto(
                    claims = listOf(
                        RecommendationClaimDto(
                            id = "old-approval",
                            classification = RecommendationClaimClassification.VERIFIED_FACT,
                            statement = "Recorded human-approved decision: ${original.recommendation}",
                            evidenceIds = listOf(evidenceId),
                        ),
                    ),
                )
                // The candidate is handed in as encoded JSON, the same path a model reply would
                // take, so the validator sees it exactly as it would see generated output.
                val stored = f.runtime.prepare(
                    item,
                    "tenant-a",
                    f.model,
                    f.json.encodeToString(ExecutiveRecommendationDto.serializer(), candidate),
                    Clock.System.now(),
                )
                // The VERIFIED_FACT claim fails on two separate grounds: the fact itself lacks
                // support, and decision-critical provenance is incomplete. Both issues must be
                // reported, not just the first.
                assertTrue(stored.validation.issues.any { it.code == "UNSUPPORTED_FACT" })
                assertTrue(stored.validation.issues.any { it.code == "DECISION_CRITICAL_PROVENANCE_INCOMPLETE" })
                assertFalse(stored.validation.permitsDelivery)
                assertEquals(blocked, f.brain.loadDecision("tenant-a", original.decisionId))
                // A zero call count shows the runtime rejected the candidate without invoking the
                // model.
                assertEquals(0, f.calls)
            }
    }

    @Test
    fun `a referenced unknown decision requires refresh even with current evidence and a different subject`() {
        Fixture().use { f ->
            val now = Clock.System.now()
            val source = RecommendationEvidenceDto(
                "decision-evidence",
                "tenant-a",
                "tenant-a",
                "SYNTHETIC_TEST",
                "v1",
                now,
                RecommendationClaimClassification.VERIFIED_FACT,
                RecommendationEvidenceState.COMPLETE,
                RecommendationRetrievalStatus.RETRIEVED,
                "Synthetic recorded decision evidence",
                subject = "synthetic-decision-subject",
            )
            val recorded = RecordedFounderDecisionDto(
                id = "known-decision",
                tenantId = "tenant-a",
                scope = "tenant-a",
                subject = source.subject,
                sourceEvidenceId = source.id,
                status = RecordedFounderDecisionStatus.UNKNOWN,
                summary = source.statement,
            )
            val candidate = ExecutiveRecommendationDto(
                claims = listOf(
                    RecommendationClaimDto(
                        id = "record",
                        classification = RecommendationClaimClassification.VERIFIED_FACT,
                        statement = source.statement,
                        evidenceIds = listOf(source.id),
                    ),
                ),
                founderDecisions = listOf(
                    FounderDecisionRequestDto("another-subject", recorded.id, FounderDecisionRequestKind.ACKNOWLEDGE),
                ),
            )
            val verdict = ExecutiveRecommendationValidator().validate(
                candidate,
                "synthetic-test",
                ExecutiveRecommendationContext(
                    workItemId = "axiom",
                    tenantId = "tenant-a",
                    scope = "tenant-a",
                    model = f.model,
                    modelUse = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                    currentTime = now,
                    evidence = listOf(source),
                    founderDecisions = listOf(recorded),
                    requiredEvidenceComplete = true,
                ),
            )
            // An UNKNOWN decision calls for a refresh. It is not treated as expired or superseded,
            // and delivery is still blocked.
            assertTrue(verdict.issues.any { it.code == "DECISION_STATUS_NEEDS_REFRESH" })
            assertTrue(verdict.issues.none { it.code == "EXPIRED_OR_SUPERSEDED_DECISION" })
            assertFalse(verdict.permitsDelivery)
        }
    }
}
