package app.host.executive

import app.host.commercial.CalderPreviewRowDto
import app.host.commercial.FinanceImportService
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.RecommendationSourceLineageDto
import app.shared.contracts.http.RecordedFounderDecisionStatus
import app.shared.domain.FinanceDomain
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

// Scenario tests against a shared fixture. They check how decision preparation, revalidation,
// founder-fact verification and company-brain approvals behave when sources change.
class ExecutiveDecisionIntelligenceRuntimeTest {

    @Test fun mixed_stored_and_calder_preview_finance_import_rows_prepare_recommendations_without_throwing() = Fixture().use { f ->
        val item = f.item(); val now = Clock.System.now()
        val storedRow = FinanceImportService.StoredRow("BALANCE", "2026-09-30", "2026-09", "synthetic-bank", "cash",
            "Synthetic stored row", "1500.00", "NZD", "synthetic-stored-row", 13, emptyList())
        val previewRow = CalderPreviewRowDto(7, "2026-09", "2026-09-30", "200", "Operating Revenue",
            "Calder preview row", "REVENUE_RECURRING", "NZD", "2400.50", 2400.50,
            rowHash = "abcdef1234567890")
        val previewSourceRef = "fin-imp-test:r7:abcdef123456"
        val xeroPreviewRow = CalderPreviewRowDto(8, "2026-09", "2026-09-30", "400", "Xero Trial Balance Expense",
            "Xero trial balance row", "OPEX_GENERAL", "NZD", "DR 1500.00 / CR 0.00", 1500.00,
            rowHash = "fedcba0987654321")
        val xeroPreviewSourceRef = "fin-imp-test:r8:fedcba098765"
        f.database.withConnection { connection ->
            FinanceImportService(connection).record(f.tenant, storedRow, "synthetic-stored-source.csv", 0.96, now)
            AuditRepository(connection).append("tenant-a", now, "x-sp44-registered", "synthetic-preview", "SUCCESS",
                "Synthetic registered source", null, null, previewSourceRef, null,
                emptyMap(), mapOf("rowNumber" to "7", "amount" to previewRow.amount, "currency" to previewRow.currency,
                    "periodEnd" to previewRow.periodEnd, "period" to previewRow.period,
                    "classification" to previewRow.classification, "recurrenceHint" to previewRow.recurrenceHint,
                    "evidenceRef" to previewRow.evidenceRef, "lineDebit" to "2400.50", "lineCredit" to "0.00"))
            AuditRepository(connection).append("tenant-a", now, "x-sp43-xero-trial-balance-parsed", "synthetic-xero-preview",
                "SUCCESS", "Synthetic registered Xero source", null, null,
                xeroPreviewSourceRef, null,
                emptyMap(), mapOf("rowNumber" to "8", "amount" to xeroPreviewRow.amount, "currency" to xeroPreviewRow.currency,
                    "periodEnd" to xeroPreviewRow.periodEnd, "classification" to xeroPreviewRow.classification,
                    "evidenceRef" to xeroPreviewRow.evidenceRef, "lineDebit" to "1500.00", "lineCredit" to "0.00",
                    "mappingConfirmed" to "true"))
        }
        // Evidence ids are "finance-row:" plus the SHA-256 of "sourceRef:lineNumber"; the plan
        // must cite ids built the same way or the rows will not match.
        val storedId = "finance-row:${ExecutiveRecommendationValidator.sha256("${storedRow.sourceRef}:${storedRow.lineNumber}")}"
        // Preview rows use the audit entry's source reference and the row number, 7 here, in place
        // of a line number.
        val previewId = "finance-row:${ExecutiveRecommendationValidator.sha256("$previewSourceRef:${previewRow.rowNumber}")}"
        val xeroPreviewId = "finance-row:${ExecutiveRecommendationValidator.sha256("$xeroPreviewSourceRef:${xeroPreviewRow.rowNumber}")}"
        val plan = f.plan(item).copy(sourceEvidenceIds = listOf(storedId, previewId, xeroPreviewId),
            calculationRequests = listOf(ExecutiveFinancialMethodRequestDto("xero_subtotal",
                ExecutiveFinancialMethod.INPUT_SUBTOTAL, mapOf("xero_trial_balance" to xeroPreviewId))))
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, now, emptyList(), plan)
        assertTrue(prepared.permitsGeneration)
        assertEquals(3, prepared.evidence.size)
        val previewEvidence = prepared.evidence.single { it.id == previewId }
        assertEquals("2400.50", previewEvidence.value)
        assertEquals("NZD", previewEvidence.currency)
        assertEquals(RecommendationSourceLineageDto(previewSourceRef, periodEnd = "2026-09", sourceRow = 7), previewEvidence.sourceLineage)
        val xeroEvidence = prepared.evidence.single { it.id == xeroPreviewId }
        assertEquals("1500.0", xeroEvidence.value)
        // The stored value is the parsed number's text, so "DR 1500.00 / CR 0.00" comes back as
        // "1500.0"; it must still be plain numeric text for calculations to use it.
        assertTrue(Regex("-?[0-9]+(?:\\.[0-9]+)?").matches(xeroEvidence.value!!))
        // The subtotal is rendered with two decimals, so the same 1500 input reads "1500.00" here
        // while the evidence value above reads "1500.0".
        assertEquals("1500.00", prepared.calculations.single().result!!.deterministicResult)
        // No model calls: preparing inputs alone must never reach the model.
        assertEquals(0, f.calls)
    }

    @Test fun source_reference_drift_during_generation_is_durable_and_cannot_release_calder() = Fixture().use { f ->
        val item = f.item()
        // Runs after the model call, so the fact changes between capture and validation.
        f.afterGenerate = {
            f.facts.updateFact(f.fact.copy(evidenceReference = "synthetic-changed-after-capture"))
        }
        val result = f.executor().execute(item.id, "tenant-a", "synthetic-human",
            recommendationPlan = f.plan(item))
        val completed = assertIs<WorkItemExecutorService.ExecutionResult.Completed>(result)
        assertFalse(completed.validation!!.permitsDelivery)
        assertTrue(completed.validation!!.issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        // The preparation keeps the reference captured before generation, not the one written by
        // the afterGenerate hook, so the change is recorded rather than overwritten.
        assertEquals(f.fact.evidenceReference, f.stored(item).decisionPreparation!!
            .evidence.single().sourceLineage!!.sourceReference)
        // Revalidating later from the stored record must still report the change, so the block on
        // delivery does not depend on the original run.
        assertTrue(f.runtime.revalidate(item, "tenant-a", f.stored(item), Clock.System.now())
            .issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        // Exactly one model call: the change happens after generation, so nothing is retried.
        assertEquals(1, f.calls)
    }

    @Test fun founder_fact_decisions_require_current_non_executive_verification_without_rewriting_history() = Fixture().use { f ->
        val item = f.item()
        val declared = f.fact.copy(domain = FinanceDomain.DECISIONS, sourceType = "FOUNDER",
            recordedAt = Clock.System.now().minus(1.days))
        for ((index, fact) in listOf(
            declared,
            declared.copy(verifiedBy = "  CALDER  "),
            declared.copy(verifiedAt = Clock.System.now().plus(1.days))
        ).withIndex()) {
            f.facts.updateFact(fact)
            val inputs = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model,
                Clock.System.now(), emptyList(), f.plan(item))
            // Only the unverified founder declaration counts; a verifier that trims to an
            // executive identity, or a verification time after preparation, drops it.
            assertEquals(if (index == 0) 1 else 0, inputs.founderDecisions.size)
            // Preparation must leave the stored fact exactly as written, whichever way it was
            // judged.
            assertEquals(fact, f.facts.loadFact("tenant-a", fact.factId),
                "Truth history is not silently rewritten.")
        }
    }

    @Test fun company_brain_approvals_require_current_non_executive_identity_and_preserve_original_records() = Fixture().use { f ->
        val item = f.item()
        val now = Clock.System.now()
        val original = f.brainDecision(now)
        f.brain.insertDecision("tenant-a", original, original.state.name)
        val approvalOutcome = original.approvalOutcome!!
        // A second handle on the same outcome, so each variant changes one field of the original
        // approval.
        val approvalOutcome1 = original.approvalOutcome!!
        for ((index, record) in listOf(
            original,
            original.copy(approvalOutcome = approvalOutcome.copy(
                approvedBy = "  CALDER  ")),
            original.copy(approvalOutcome = approvalOutcome1.copy(
                approvedAt = now.plus(1.days)))
        ).withIndex()) {
            f.brain.updateDecision("tenant-a", record, record.state.name)
            val inputs = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model,
                Clock.System.now(), emptyList(), f.plan(item))
            // As with founder facts, an executive approver or a future approval time removes the
            // decision from the inputs.
            assertEquals(if (index == 0) 1 else 0, inputs.founderDecisions.size)
            // The stored record is read back unchanged, so rejection never rewrites the approval.
            assertEquals(record, f.brain.loadDecision("tenant-a", record.decisionId))
        }
    }

    @Test fun a_recorded_founder_fact_marked_stale_remains_known_but_not_active() = Fixture().use { f ->
        val item = f.item()
        val original = f.founderFact()
        val stale = f.finance.markStale(f.tenant, original.factId, "Synthetic freshness review")
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model,
            Clock.System.now(), emptyList(), f.plan(item))
        // A stale fact is still listed by id, so the decision stays known.
        assertEquals(listOf(original.factId), prepared.founderDecisions.map { it.id })
        assertEquals(
            RecordedFounderDecisionStatus.UNKNOWN,
            prepared.founderDecisions.single().status
        )
        assertEquals(stale, f.facts.loadFact("tenant-a", original.factId))
        // Marking stale keeps the claim and verification time and changes only freshness.
        assertEquals(original.claim, stale.claim)
        assertEquals(original.verifiedAt, stale.verifiedAt)
        // Preparation with a stale fact still makes no model call.
        assertEquals(0, f.calls)
    }

}
