package app.host.executive

import app.shared.contracts.http.FounderDecisionRequestKind
import app.shared.contracts.http.RecordedFounderDecisionStatus
import app.shared.domain.DecisionState
import app.shared.domain.FactClassification
import app.shared.domain.FactFreshness
import kotlinx.datetime.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceRuntimeTest {
    @Test
    fun a_contradicted_founder_fact_remains_known_without_resolving_the_conflict() = Fixture().use { f ->
        val item = f.item()
        val original = f.founderFact()
        val challenged = f.finance.markContradicted(
            f.tenant,
            original.factId,
            listOf("synthetic-conflicting-evidence"),
            "Synthetic unresolved contradiction"
        )

        val prepared = f.runtime.prepareDecisionInputs(
            item,
            "tenant-a",
            f.model,
            Clock.System.now(),
            emptyList(),
            f.plan(item)
        )

        assertEquals(
            listOf(original.factId),
            prepared.founderDecisions.map { it.id }
        )
        assertEquals(
            RecordedFounderDecisionStatus.UNKNOWN,
            prepared.founderDecisions.single().status
        )
        // A contradiction is recorded on the stored fact but does not change its claim, and the
        // prepared status stays UNKNOWN rather than being dropped or resolved.
        assertEquals(challenged, f.facts.loadFact("tenant-a", original.factId))
        assertEquals(
            listOf("synthetic-conflicting-evidence"),
            challenged.contradictoryEvidence
        )
        assertEquals(original.claim, challenged.claim)
    }

    @Test
    fun supersession_preserves_the_stale_founder_decision_and_its_replacement() = Fixture().use { f ->
        val item = f.item()
        val original = f.founderFact()
        val stale = f.finance.markStale(f.tenant, original.factId, "Synthetic freshness review")
        val replacement = f.founderFact()
        f.finance.supersede(f.tenant, original.factId, replacement)

        val prepared = f.runtime.prepareDecisionInputs(
            item,
            "tenant-a",
            f.model,
            Clock.System.now(),
            emptyList(),
            f.plan(item)
        )

        // The check is order-insensitive because only membership of both the stale original and
        // its replacement is asserted.
        assertEquals(setOf(original.factId, replacement.factId), prepared.founderDecisions.map { it.id }.toSet())
        val historical = prepared.founderDecisions.single { it.id == original.factId }
        assertEquals(RecordedFounderDecisionStatus.SUPERSEDED, historical.status)
        assertEquals(replacement.factId, historical.supersededBy)
        assertEquals(RecordedFounderDecisionStatus.ACTIVE, prepared.founderDecisions.single { it.id == replacement.factId }.status)
        // The superseded record keeps its stale marking and gains only the supersededBy link, so
        // the earlier staleness is not overwritten.
        assertEquals(stale.copy(supersededBy = replacement.factId), f.facts.loadFact("tenant-a", original.factId))
        assertEquals(replacement, f.facts.loadFact("tenant-a", replacement.factId))
    }

    @Test
    fun a_stale_recorded_fact_requires_refresh_instead_of_a_new_founder_request() = Fixture().use { f ->
        val item = f.item(source = "axiom")
        val original = f.founderFact()
        val stale = f.finance.markStale(f.tenant, original.factId, "Synthetic freshness review")

        // Requesting by the fact's source must be rejected with a refresh issue, since a stale
        // fact is still a recorded decision.
        val stored = f.request(item, original.source)

        assertTrue(
            stored.validation.issues.any { issue -> issue.code == "DECISION_STATUS_NEEDS_REFRESH" },
            stored.validation.issues.toString()
        )
        assertFalse(stored.validation.permitsDelivery)
        assertEquals(stale, f.facts.loadFact("tenant-a", original.factId))
        // The stored request, including its validation issues, must survive an encode and decode
        // round trip unchanged.
        assertEquals(stored, f.runtime.decodeStored(f.runtime.encode(stored)))
    }

    @Test
    fun a_contradicted_recorded_fact_requires_refresh_instead_of_reconsideration_without_evidence() = Fixture().use { f ->
        val item = f.item(source = "axiom")
        val original = f.founderFact()
        val challenged = f.finance.markContradicted(
            f.tenant,
            original.factId,
            listOf("synthetic-conflicting-evidence"),
            "Synthetic unresolved contradiction"
        )

        // Asking to reconsider without new evidence is treated like a new request and also needs a
        // refresh.
        val stored = f.request(
            item,
            original.source,
            FounderDecisionRequestKind.RECONSIDER
        )

        assertTrue(
            stored.validation.issues.any { issue -> issue.code == "DECISION_STATUS_NEEDS_REFRESH" },
            stored.validation.issues.toString()
        )
        assertFalse(stored.validation.permitsDelivery)
        assertEquals(challenged, f.facts.loadFact("tenant-a", original.factId))
    }

    @Test
    fun previously_approved_brain_decisions_remain_known_during_unresolved_legal_transitions() = Fixture().use { f ->
        val item = f.item()
        val original = f.brainDecision()
        f.brain.insertDecision("tenant-a", original, original.state.name)
        val governance = f.governance()

        // These four states all leave a previously approved decision without an active approval,
        // so each must report UNKNOWN rather than dropping the decision.
        listOf(
            DecisionState.BLOCKED,
            DecisionState.DRAFT,
            DecisionState.UNDER_REVIEW,
            DecisionState.AWAITING_APPROVAL
        ).forEach { state ->
            val changed = governance.transitionDecision(
                "ardent",
                original.decisionId,
                state,
                "tenant-a"
            )
            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                f.plan(item)
            )

            assertEquals(
                listOf(original.decisionId),
                prepared.founderDecisions.map { it.id },
                "Known history at $state"
            )
            assertEquals(
                RecordedFounderDecisionStatus.UNKNOWN,
                prepared.founderDecisions.single().status,
                "No active approval at $state"
            )
            // The transition returns the original decision with only the state changed; the next
            // line checks the store holds that same value.
            assertEquals(original.copy(state = state), changed)
            assertEquals(changed, f.brain.loadDecision("tenant-a", original.decisionId))
        }
        // The loop runs four transitions and four input preparations, and the model must never be
        // called during them.
        assertEquals(0, f.calls)
    }

    @Test
    fun a_blocked_previously_approved_brain_decision_requires_refresh_for_new_requests() = Fixture().use { f ->
        val item = f.item(source = "axiom")
        val original = f.brainDecision()
        f.brain.insertDecision("tenant-a", original, original.state.name)
        val blocked = f.governance().transitionDecision(
            "ardent",
            original.decisionId,
            DecisionState.BLOCKED,
            "tenant-a"
        )

        listOf(
            FounderDecisionRequestKind.REQUEST,
            FounderDecisionRequestKind.RECONSIDER
        ).forEach { kind ->
            val stored = f.request(item, original.title, kind)

            assertTrue(
                stored.validation.issues.any { issue -> issue.code == "DECISION_STATUS_NEEDS_REFRESH" },
                stored.validation.issues.toString()
            )
            assertFalse(stored.validation.permitsDelivery)
            assertEquals(blocked, f.brain.loadDecision("tenant-a", original.decisionId))
        }
    }

    @Test
    fun unresolved_fact_metadata_cannot_bypass_existing_independent_verification_checks() = Fixture().use { f ->
        val item = f.item()
        // Forces a STALE classification and freshness, then varies only review and expiry metadata
        // below; no variant may surface as a founder decision.
        val original = f.founderFact().copy(
            classification = FactClassification.STALE,
            freshness = FactFreshness.STALE
        )
        // Covers whitespace and case around a reviewer, an unrelated reviewer, empty and null
        // reviewer, null expiry and a future expiry one day ahead.
        listOf(
            original.copy(reviewedBy = "  ARDENT  "),
            original.copy(reviewedBy = "runtime-proof-operator"),
            original.copy(reviewedBy = ""),
            original.copy(reviewedBy = null),
            original.copy(validUntil = null),
            original.copy(validUntil = Clock.System.now().plus(1.toDuration(DurationUnit.DAYS)))
        ).forEach { fact ->
            f.facts.updateFact(fact)

            val prepared = f.runtime.prepareDecisionInputs(
                item,
                "tenant-a",
                f.model,
                Clock.System.now(),
                emptyList(),
                f.plan(item)
            )

            // Every metadata variant must be filtered out, and the stored fact must still equal
            // the written variant, so preparing inputs never rewrites it.
            assertTrue(prepared.founderDecisions.isEmpty())
            assertEquals(fact, f.facts.loadFact("tenant-a", original.factId))
        }
    }
}
