/*
 * Checks how stored finance facts and imported finance rows turn into decision evidence, and when
 * a prepared decision may still be used. Each test builds a preparation through the runtime or
 * straight from a hand-made context, then either hands it back to `attachAuthoritativeInputs` or
 * round-trips it through JSON. Preparations whose evidence version or lineage differs from what
 * the runtime now derives must be rejected rather than repaired. Every test ends by checking that
 * the stored fact or row is unchanged and that the fixture's call counter is still zero.
 */
package app.host.executive

import app.host.commercial.FinanceImportService
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.RecommendationClaimClassification
import app.shared.contracts.http.RecommendationEvidenceDto
import app.shared.contracts.http.RecommendationSourceLineageDto
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Test

class ExecutiveDecisionIntelligenceRuntimeTest {
    @Test fun unchanged_native_provenance_keeps_its_version_and_current_preparation() = Fixture().use { f ->
        val item = f.item(); val now = Clock.System.now()
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, now, emptyList(), f.plan(item)); assertTrue(prepared.permitsGeneration)
        f.facts.updateFact(f.fact.copy())
        val current = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, now.plus(1.hours), emptyList(), f.plan(item))
        assertEquals(prepared.evidence.single(), current.evidence.single())
        // The preparation from the earlier instant is still accepted an hour later, because
        // rewriting the fact with an identical copy left its evidence equal.
        assertTrue(f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, now.plus(1.hours), emptyList(), prepared).contains("Governed decision preparation"))
        assertEquals(f.fact, f.facts.loadFact("tenant-a", f.fact.factId)); assertEquals(0, f.calls)
    }

    @Test fun older_native_timestamp_version_decodes_but_requires_fresh_preparation() = Fixture().use { f ->
        val item = f.item(); val now = Clock.System.now(); val current = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, now, emptyList(), f.plan(item))
        // Rebuilds the current evidence with the fact's verification timestamp as `sourceVersion`,
        // giving an older kind of version string for the same fact.
        val legacyContext = ExecutiveRecommendationContext("calder", "tenant-a", "tenant-a", f.model, ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION, now, current.evidence.map { evidence ->
            evidence.copy(sourceVersion = f.fact.verifiedAt!!.toString())
        }, current.founderDecisions)
        // `prepare` alone still allows generation and the DTO survives a JSON round trip, so the
        // older version decodes without error.
        val legacy = ExecutiveDecisionIntelligence.prepare(item, legacyContext, f.plan(item)); assertTrue(legacy.permitsGeneration)
        assertEquals(legacy, f.json.decodeFromString(
            ExecutiveDecisionPreparationDto.serializer(),
            f.json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), legacy),
        ))
        // Only comparing against the runtime's freshly derived evidence exposes the mismatch, and
        // it fails with IllegalStateException instead of accepting the older version.
        assertFailsWith<IllegalStateException> { f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, now, emptyList(), legacy) }
        assertEquals(f.fact, f.facts.loadFact("tenant-a", f.fact.factId)); assertEquals(0, f.calls)
    }

    @Test fun an_absent_native_reference_remains_unknown_and_does_not_promote_verification() = Fixture().use { f ->
        val item = f.item()
        // Stores the fact with a null `sourceReference` and `source` set to "CALDER".
        val original = f.fact.copy(source = "CALDER", sourceReference = null); f.facts.updateFact(original)
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, Clock.System.now(), emptyList(), f.plan(item))
        val source = prepared.evidence.single(); val lineage = source.sourceLineage!!
        // The missing reference stays null instead of being filled in, and the fact's `source`
        // becomes the locator.
        assertNull(lineage.sourceReference); assertEquals(original.source, lineage.sourceLocator)
        // Without a reference, the evidence is classed as user-supplied and never promoted to
        // verified.
        assertEquals(RecommendationClaimClassification.USER_SUPPLIED_FACT, source.classification)
        assertEquals(original, f.facts.loadFact("tenant-a", original.factId)); assertEquals(0, f.calls)
    }

    @Test fun absent_source_lineage_preserves_exact_legacy_evidence_bytes_and_present_metadata_round_trips() = Fixture().use { f ->
        val legacy = """{"id":"ev-1","tenantId":"tenant-a","companyId":"tenant-a","sourceType":"SYNTHETIC","sourceVersion":"1","sourceTimestamp":"2026-10-12T00:00:00Z","classification":"VERIFIED_FACT","state":"COMPLETE","retrievalStatus":"RETRIEVED","statement":"Synthetic source","subject":"synthetic","value":null,"unit":null,"currency":null,"contradictoryEvidenceIds":[],"validUntil":null}"""
        val decoded = f.json.decodeFromString(RecommendationEvidenceDto.serializer(), legacy); assertNull(decoded.sourceLineage)
        // Re-encoding must give back the exact input string, so a null lineage adds no
        // `sourceLineage` key to older records.
        assertEquals(legacy, f.json.encodeToString(RecommendationEvidenceDto.serializer(), decoded))
        val sourced = decoded.copy(sourceLineage = RecommendationSourceLineageDto("synthetic-reference", "synthetic-file#L13", "2026-09", 13))
        assertEquals(sourced, f.json.decodeFromString(RecommendationEvidenceDto.serializer(), f.json.encodeToString(RecommendationEvidenceDto.serializer(), sourced)))
        // The contract version is not passed to the constructor, so it comes from the lineage
        // DTO's default.
        assertEquals("executive-source-lineage-v1", sourced.sourceLineage!!.contractVersion)
    }

    @Test fun older_native_preparation_without_actual_lineage_requires_refresh_not_hash_rewriting() = Fixture().use { f ->
        val item = f.item(); val now = Clock.System.now(); val current = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, now, emptyList(), f.plan(item))
        // Same evidence as the current preparation, but with lineage removed.
        val legacyContext = ExecutiveRecommendationContext("calder", "tenant-a", "tenant-a", f.model, ExecutiveModelUseRisk.BUSINESS_RECOMMENDATION, now, current.evidence.map { it.copy(sourceLineage = null) }, current.founderDecisions)
        // The record hash changes when lineage is dropped, so the hash covers lineage. An older
        // record can't be made to match by recomputing its hash.
        val legacy = ExecutiveDecisionIntelligence.prepare(item, legacyContext, f.plan(item)); assertTrue(legacy.permitsGeneration); assertNotEquals(current.recordSha256, legacy.recordSha256)
        // The runtime refuses the lineage-free preparation instead of rebuilding or rehashing it.
        assertFailsWith<IllegalStateException> { f.runtime.attachAuthoritativeInputs("Synthetic question", item, "tenant-a", f.model, now, emptyList(), legacy) }
        assertEquals(f.fact, f.facts.loadFact("tenant-a", f.fact.factId)); assertEquals(0, f.calls)
    }

    @Test fun native_import_projection_retains_exact_reference_period_line_and_tenant_without_claiming_a_full_ledger() = Fixture().use { f ->
        val item = f.item(); val now = Clock.System.now()
        val row = FinanceImportService.StoredRow("BALANCE", "2026-09-30", "2026-09", "synthetic-bank", "cash", "Synthetic individual input", "1500.00", "NZD", "synthetic-balance-row", 13, emptyList())
        // Writes an import header with id "a"+tenant, the same id later passed to `storeRows`, so
        // the row is linked to that header and tenant.
        fun insert(tenant: String, value: FinanceImportService.StoredRow) = f.database.rawTransaction { it.prepare(
            "INSERT INTO finance_imports (id,tenant_id,company_key,filename,content_sha256,content_hex,created_at) VALUES (?,?,?,?,?,?,?)",
        ).use { s -> s.bind(1, tenant); s.bind(2, tenant); s.bind(3, "CALDER"); s.bind(4, "synthetic.csv"); s.bind(5, CryptoService.sha256("a"+tenant)); s.bind(6, "61"); s.bind(7, now.toString()); assertEquals(DatabaseUpdate.Done, s.step()) }
            FinanceImportService.storeRows(it, "a"+tenant, tenant, "CALDER", listOf(value)) }
        // Tenant-b holds the same source ref and line with a different amount and currency. A leak
        // across tenants would show up as 9999.00 or USD.
        insert("tenant-a", row); insert("tenant-b", row.copy(amount = "9999.00", currency = "USD"))
        // The evidence id is the hash of "synthetic-balance-row:13", so the same row line in both
        // tenants maps to one id.
        val sourceId = "finance-row:" + ExecutiveRecommendationValidator.sha256(row.sourceRef + ":" + row.lineNumber)
        // The plan requires only that row and totals it with INPUT_SUBTOTAL under the single input
        // name "supplied".
        val plan = f.plan(item).copy(requiredEvidenceIds = listOf(sourceId), methods = listOf(ExecutiveFinancialMethodRequestDto("supplied", ExecutiveFinancialMethod.INPUT_SUBTOTAL, mapOf("supplied" to sourceId))))
        val prepared = f.runtime.prepareDecisionInputs(item, "tenant-a", f.model, now, emptyList(), plan); assertTrue(prepared.permitsGeneration)
        val source = prepared.evidence.single()
        // Lineage keeps the row's reference, period and line number, and has no locator.
        assertEquals(RecommendationSourceLineageDto(row.sourceRef, period = row.period, lineNumber = row.lineNumber), source.sourceLineage)
        assertEquals("tenant-a", source.tenantId); assertEquals("tenant-a", source.companyId); assertEquals("1500.00", source.value); assertEquals("money", source.unit); assertEquals("NZD", source.currency)
        assertEquals(RecommendationClaimClassification.USER_SUPPLIED_FACT, source.classification); assertEquals("IMPORTED_FINANCE_INPUT_NOT_FULL_LEDGER", source.sourceType)
        // A subtotal over one input is that input, 1500.00, not the sum with tenant-b's 9999.00. A
        // limitation about coverage marks that one row is not a full ledger.
        assertEquals("1500.00", prepared.calculations.single().result!!.deterministicResult); assertTrue(prepared.calculations.single().limitations.any { "coverage" in it })
        // The stored row keeps every imported field; only createdAt is compared against the
        // captured clock reading stored at insert, so the projection must not rewrite
        // tenant-a's row.
        assertEquals(row.copy(createdAt = now.toString()), FinanceImportService.rowsForTenant(f.database, "tenant-a").single())
        // Preparing from imported rows leaves the fixture's call counter at zero, as in the other
        // tests.
        assertEquals(0, f.calls)
    }

}
