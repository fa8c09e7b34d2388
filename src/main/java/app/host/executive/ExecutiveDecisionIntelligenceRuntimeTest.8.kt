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
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.hours
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceRuntimeTest {

    @Test
    fun reaching_an_effective_date_cannot_promote_an_already_held_output() {
        Fixture().use { fixture ->
            val item = fixture.item(agentId = "axiom")
            val createdAt = Clock.System.now()
            val activatesAt = createdAt.plus(1.hours)
            val originalRecord = fixture.brainDecision(createdAt).copy(
                state = DecisionState.APPROVED,
                validFrom = activatesAt
            )
            // currentState is passed from the record's own state, so the stored row and the
            // decision agree on APPROVED.
            fixture.brain.insertDecision(
                tenantId = "tenant-a",
                decision = originalRecord,
                currentState = originalRecord.state.name
            )
            val request = FounderDecisionRequestDto(
                requestedSubject = originalRecord.title,
                decisionId = originalRecord.decisionId,
                kind = FounderDecisionRequestKind.ACKNOWLEDGE
            )
            val rawCandidate = fixture.json.encodeToString(
                ExecutiveRecommendationDto.serializer(),
                fixture.candidate().copy(founderDecisionRequests = listOf(request))
            )

            val preparedBeforeActivation = fixture.runtime.prepare(
                item = item,
                tenantId = "tenant-a",
                modelIdentity = fixture.model,
                rawCandidate = rawCandidate,
                evaluatedAt = createdAt
            )
            // One hour before validFrom the acknowledged decision is not yet effective, so the
            // first preparation must not permit delivery.
            assertFalse(preparedBeforeActivation.validation.permitsDelivery)
            // Going through encode and decodeStored means revalidation sees the stored form of the
            // preparation, not the in-memory object.
            val storedPreparation = fixture.runtime.decodeStored(
                fixture.runtime.encode(preparedBeforeActivation)
            )!!

            // The stored, already-held output stays held once its activation date is reached.
            val heldAtActivation = fixture.runtime.revalidate(
                item = item,
                tenantId = "tenant-a",
                recommendation = storedPreparation,
                evaluatedAt = activatesAt
            )
            assertFalse(heldAtActivation.permitsDelivery)
            assertTrue(heldAtActivation.publicText.contains("cannot be promoted"))

            // A fresh preparation of the same raw candidate at the activation time is delivered,
            // so the hold on the stored output comes from its earlier evaluation, not from the
            // candidate itself.
            assertTrue(
                fixture.runtime.prepare(
                    item = item,
                    tenantId = "tenant-a",
                    modelIdentity = fixture.model,
                    rawCandidate = rawCandidate,
                    evaluatedAt = activatesAt
                ).validation.permitsDelivery
            )
            // Preparing and revalidating must never write to the stored decision record; it must
            // equal what was inserted.
            assertEquals(originalRecord, fixture.brain.loadDecision("tenant-a", originalRecord.decisionId))
        }
    }

    @Test
    fun future_activation_is_held_even_if_a_retrieved_source_declares_the_decision_active() {
        Fixture().use { fixture ->
            val evaluatedAt = Clock.System.now()
            val evidence = RecommendationEvidenceDto(
                id = "decision-evidence",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                source = "SYNTHETIC_TEST",
                sourceVersion = "v1",
                retrievedAt = evaluatedAt,
                classification = RecommendationClaimClassification.VERIFIED_FACT,
                state = RecommendationEvidenceState.COMPLETE,
                retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
                statement = "Synthetic recorded decision evidence",
                subject = "synthetic-decision-subject"
            )
            // The record says ACTIVE, but validFrom is an hour after evaluatedAt. The date, not
            // the status, decides whether the decision is in force.
            val futureDecision = RecordedFounderDecisionDto(
                id = "future-decision",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                subject = evidence.subject,
                evidenceId = evidence.id,
                status = RecordedFounderDecisionStatus.ACTIVE,
                decision = evidence.statement,
                validFrom = evaluatedAt.plus(1.hours)
            )
            val context = ExecutiveRecommendationContext(
                agentId = "axiom",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                modelIdentity = fixture.model,
                modelUseRisk = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                evaluatedAt = evaluatedAt,
                evidence = listOf(evidence),
                founderDecisions = listOf(futureDecision),
                founderDecisionsRetrieved = true
            )

            // Every request kind is tried. Only ACKNOWLEDGE carries a decisionId, so the
            // not-yet-effective hold is checked both for requests that name the decision and for
            // ones that match it only by subject.
            FounderDecisionRequestKind.entries.forEach { kind ->
                val candidate = ExecutiveRecommendationDto(
                    postureClaims = listOf(
                        RecommendationClaimDto(
                            id = "record",
                            classification = RecommendationClaimClassification.VERIFIED_FACT,
                            statement = evidence.statement,
                            evidenceIds = listOf(evidence.id)
                        )
                    ),
                    founderDecisionRequests = listOf(
                        FounderDecisionRequestDto(
                            requestedSubject = evidence.subject,
                            decisionId = futureDecision.id.takeIf { kind == FounderDecisionRequestKind.ACKNOWLEDGE },
                            kind = kind
                        )
                    )
                )
                val preparation = ExecutiveRecommendationValidator().validate(
                    candidate = candidate,
                    inferenceRequestId = "synthetic-test",
                    context = context
                )
                assertFalse(preparation.permitsDelivery)
                // A future decision must be reported as not yet effective, not as re-requested or
                // expired, so the founder sees why it is held.
                assertTrue(preparation.issues.any { it.code == "DECISION_NOT_YET_EFFECTIVE" })
                assertTrue(
                    preparation.issues.none {
                        it.code == "RECORDED_DECISION_RE_REQUESTED" ||
                            it.code == "EXPIRED_OR_SUPERSEDED_DECISION"
                    }
                )
            }
        }
    }

    @Test
    fun recorded_decision_start_is_inclusive_and_expiry_remains_exclusive() {
        Fixture().use { fixture ->
            val activatesAt = Clock.System.now()
            val expiresAt = activatesAt.plus(1.hours)
            // retrievedAt is an hour before activation, so the evidence already exists at every
            // evaluated instant and cannot be why delivery is held.
            val evidence = RecommendationEvidenceDto(
                id = "decision-evidence",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                source = "SYNTHETIC_TEST",
                sourceVersion = "v1",
                retrievedAt = activatesAt.minus(1.hours),
                classification = RecommendationClaimClassification.VERIFIED_FACT,
                state = RecommendationEvidenceState.COMPLETE,
                retrievalStatus = RecommendationRetrievalStatus.RETRIEVED,
                statement = "Synthetic recorded decision evidence",
                subject = "synthetic-decision-subject"
            )
            val decision = RecordedFounderDecisionDto(
                id = "dated-decision",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                subject = evidence.subject,
                evidenceId = evidence.id,
                status = RecordedFounderDecisionStatus.ACTIVE,
                decision = evidence.statement,
                validUntil = expiresAt,
                validFrom = activatesAt
            )
            val request = FounderDecisionRequestDto(
                requestedSubject = evidence.subject,
                decisionId = decision.id,
                kind = FounderDecisionRequestKind.ACKNOWLEDGE
            )
            val candidate = ExecutiveRecommendationDto(
                postureClaims = listOf(
                    RecommendationClaimDto(
                        id = "record",
                        classification = RecommendationClaimClassification.VERIFIED_FACT,
                        statement = evidence.statement,
                        evidenceIds = listOf(evidence.id)
                    )
                ),
                founderDecisionRequests = listOf(request)
            )

            // The four instants sit 1 ms either side of each boundary, so a switch between < and
            // <= at either end flips one of the three assertions below.
            listOf(
                activatesAt.minus(1.milliseconds),
                activatesAt,
                expiresAt.minus(1.milliseconds),
                expiresAt
            ).forEach { evaluatedAt ->
                val context = ExecutiveRecommendationContext(
                    agentId = "axiom",
                    tenantId = "tenant-a",
                    companyId = "tenant-a",
                    modelIdentity = fixture.model,
                    modelUseRisk = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                    evaluatedAt = evaluatedAt,
                    evidence = listOf(evidence),
                    founderDecisions = listOf(decision),
                    founderDecisionsRetrieved = true
                )
                val preparation = ExecutiveRecommendationValidator().validate(
                    candidate = candidate,
                    inferenceRequestId = "synthetic-test",
                    context = context
                )

                // Delivery is allowed only inside the half-open window [validFrom, validUntil): at
                // activatesAt it passes, at expiresAt it is held. With a one-hour window, the four
                // instants give false, true, true, false.
                assertEquals(
                    evaluatedAt >= activatesAt && evaluatedAt < expiresAt,
                    preparation.permitsDelivery
                )
                // DECISION_NOT_YET_EFFECTIVE is raised only before validFrom and
                // EXPIRED_OR_SUPERSEDED_DECISION only from validUntil on, so the two codes never
                // appear together for one instant.
                assertEquals(
                    evaluatedAt < activatesAt,
                    preparation.issues.any { it.code == "DECISION_NOT_YET_EFFECTIVE" }
                )
                assertEquals(
                    evaluatedAt >= expiresAt,
                    preparation.issues.any { it.code == "EXPIRED_OR_SUPERSEDED_DECISION" }
                )
            }
        }
    }

    @Test
    fun an_absent_activation_date_preserves_legacy_serialization_and_a_dated_record_round_trips() {
        Fixture().use { fixture ->
            val legacyJson = """{"id":"legacy","tenantId":"tenant-a","companyId":"tenant-a","subject":"synthetic","evidenceId":"source","status":"ACTIVE","decision":"Synthetic decision","validUntil":null,"supersededBy":null}"""
            val legacy = RecordedFounderDecisionDto(
                id = "legacy",
                tenantId = "tenant-a",
                companyId = "tenant-a",
                subject = "synthetic",
                evidenceId = "source",
                status = RecordedFounderDecisionStatus.ACTIVE,
                decision = "Synthetic decision"
            )

            assertEquals(
                legacyJson,
                fixture.json.encodeToString(RecordedFounderDecisionDto.serializer(), legacy)
            )
            assertEquals(
                legacy,
                fixture.json.decodeFromString(RecordedFounderDecisionDto.serializer(), legacyJson)
            )
            // Leaving validFrom out of the constructor gives null, which the serializer omits.
            assertNull(legacy.validFrom)

            val dated = legacy.copy(validFrom = Clock.System.now())
            val encoded = fixture.json.encodeToString(RecordedFounderDecisionDto.serializer(), dated)

            // Once validFrom is set it must appear in the encoded form and survive a round trip.
            assertTrue(encoded.contains("\"validFrom\""))
            assertEquals(
                dated,
                fixture.json.decodeFromString(RecordedFounderDecisionDto.serializer(), encoded)
            )
        }
    }

    @Test
    fun a_legacy_preparation_without_a_stored_brain_effective_date_requires_fresh_preparation() {
        Fixture().use { fixture ->
            val item = fixture.item(agentId = "axiom")
            val activatesAt = Clock.System.now()
            val originalRecord = fixture.brainDecision(activatesAt)
            fixture.brain.insertDecision("tenant-a", originalRecord, originalRecord.state.name)
            val current = fixture.runtime.prepareDecisionInputs(
                item = item,
                tenantId = "tenant-a",
                modelIdentity = fixture.model,
                evaluatedAt = activatesAt,
                evidence = emptyList(),
                plan = fixture.plan(item)
            )
            // Strip the effective dates to mimic a preparation made before they were stored.
            val legacy = ExecutiveDecisionIntelligence.prepare(
                item = item,
                context = ExecutiveRecommendationContext(
                    agentId = "axiom",
                    tenantId = "tenant-a",
                    companyId = "tenant-a",
                    modelIdentity = fixture.model,
                    modelUseRisk = ExecutiveModelUseRisk.EVIDENCE_EXTRACTION,
                    evaluatedAt = activatesAt,
                    evidence = current.evidence,
                    founderDecisions = current.founderDecisions.map { it.copy(validFrom = null) },
                    founderDecisionsRetrieved = true
                ),
                plan = fixture.plan(item)
            )
            // The stripped preparation still permits generation on its own, so the failure below
            // comes from attaching it against current inputs.
            assertTrue(legacy.permitsGeneration)
            assertNull(legacy.founderDecisions.single().validFrom)

            // Attaching a preparation whose decisions lack a stored effective date must fail, so a
            // fresh preparation is required.
            assertFailsWith<IllegalStateException> {
                fixture.runtime.attachAuthoritativeInputs(
                    prompt = "synthetic-prompt",
                    item = item,
                    tenantId = "tenant-a",
                    modelIdentity = fixture.model,
                    evaluatedAt = activatesAt,
                    storedPreparations = emptyList(),
                    preparation = legacy
                )
            }

            // The failed attach leaves the stored decision unchanged.
            assertEquals(originalRecord, fixture.brain.loadDecision("tenant-a", originalRecord.decisionId))
            // The model is never called when attaching fails.
            assertEquals(0, fixture.calls)
        }
    }

}
