/*
 * Exercises decision preparation, stored-record replay and recommendation validation for one
 * executive work item against retrieved evidence. Fixture builders give a work item, sources, a
 * context and a plan that share one tenant, one fixed instant and the selected id cash-1, and each
 * test changes one of them. `ExecutiveDecisionIntelligence.prepare` turns item, context and plan
 * into a preparation whose `permitsGeneration` gates model output. `sourceIssues` replays a stored
 * preparation against a current context, and a candidate built from a preparation flows through
 * `ExecutiveRecommendationValidator.validate` into `review`. Most tests check that conflicts,
 * foreign-scope text and unreproducible results stay blocked rather than being resolved,
 * relabelled or dropped.
 */
package app.host.executive

import app.shared.contracts.http.DecisionAssuranceReadiness
import app.shared.contracts.http.ExecutiveDecisionPlanDto
import app.shared.contracts.http.ExecutiveDecisionPreparationDto
import app.shared.contracts.http.ExecutiveFinancialMethod
import app.shared.contracts.http.ExecutiveFinancialMethodRequestDto
import app.shared.contracts.http.ExecutiveModelIdentity
import app.shared.contracts.http.ExecutiveModelUseRisk
import app.shared.contracts.http.ExecutiveRecommendationDto
import app.shared.contracts.http.ExecutiveRecommendationValidationDto
import app.shared.contracts.http.HumanReviewGateState
import app.shared.contracts.http.RecommendationAuthorityDomain
import app.shared.contracts.http.RecommendationCalculationInputDto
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
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

/**
 * Each test builds its own fixtures, so no state carries over between tests except the immutable
 * `now` and `json` values.
 */
class ExecutiveDecisionIntelligenceTest {
  /**
   * Serves as the retrieval time of every fixture source, the context generation time and the
   * review time, so two preparations built from equal inputs are compared without clock drift; the
   * expiry test sets `validUntil` one second after it.
   */
  private val now = Instant.parse("2026-10-12T00:00:00Z")
  /**
   * Writes default-valued fields, omits null fields and fails on unknown keys when decoding, so a
   * round trip detects any field the serializer cannot restore. `rehash` also serializes with this
   * instance, so a hash computed in a test depends on these settings.
   */
  private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = false }

  /**
   * The default executive, work id "work-1" and tenant "tenant-a" match `plan()` and `context()`,
   * so scope checks pass unless a test changes one side. The unsupported-versions test copies this
   * item with a null tenant to get a work item with no tenant binding.
   */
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
  /**
   * Baseline evidence with id cash-1: a complete, retrieved, verified fact about subject "cash"
   * with value "1000", unit "money" and currency NZD, and "tenant-a" in both tenant and company
   * positions. Tests copy it and change one field, so any difference they test lies in that field
   * alone.
   */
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
   * Keeps the baseline's scope, classification, state and currency, but sets subject "revenue",
   * unit "money/month" and a lineage that carries only the reporting period. The month feeds both
   * the lineage and the statement, so two observations for different months also differ in
   * statement text.
   */
  private fun monthlyRevenue(id: String, value: String, month: String) = source().copy(id = id, subject = "revenue", value = value, unit = "money/month", sourceLineage = RecommendationSourceLineageDto(reportingPeriod = month), statement = "Synthetic revenue observation for $month; not company or runtime proof")

  /**
   * Only the executive and the source list vary between tests. The model identity is a local
   * fixture with quantitative-analysis risk, and the sources list defaults to the single cash-1
   * fact.
   */
  private fun context(executive: String = "calder", sources: List<RecommendationEvidenceDto> = listOf(source())) = ExecutiveRecommendationContext(
    executive,
    "tenant-a",
    "tenant-a",
    ExecutiveModelIdentity("fixture", "SYNTHETIC_TEST", "fixture", local = true, digest = "1"),
    ExecutiveModelUseRisk.QUANTITATIVE_ANALYSIS,
    now,
    sources,
  )

  /**
   * Chooses FINANCE only for "calder" and TECHNOLOGY for any other executive, so a non-finance
   * executive gets a matching domain by default. It selects cash-1 and asks for one INPUT_SUBTOTAL
   * named "subtotal" that binds input "cash" to cash-1. Tests expect that request to give
   * "1000.00".
   */
  private fun plan(executive: String = "calder") = ExecutiveDecisionPlanDto(
    workItemId = "work-1",
    requestingExecutive = executive,
    expectedTenantId = "tenant-a",
    expectedCompanyId = "tenant-a",
    domain = if (executive == "calder") RecommendationAuthorityDomain.FINANCE else RecommendationAuthorityDomain.TECHNOLOGY,
    evidenceIds = listOf("cash-1"),
    calculations = listOf(ExecutiveFinancialMethodRequestDto("subtotal", ExecutiveFinancialMethod.INPUT_SUBTOTAL, inputBindings = mapOf("cash" to "cash-1"))),
  )

  /**
   * Builds a model output whose only claim is a calculated result tied to calculation id
   * "subtotal", and which repeats each prepared calculation unchanged. `assertNotNull` fails the
   * test if any prepared calculation is missing, so the callers here pass preparations whose
   * calculation succeeded.
   */
  private fun candidate(preparation: ExecutiveDecisionPreparationDto): ExecutiveRecommendationDto {
    // The calculation id must match the id the plan gave its subtotal request for the claim to
    // point at the prepared calculation.
    val claim = RecommendationClaimDto("calculated", RecommendationClaimClassification.CALCULATED_RESULT, "Synthetic subtotal", calculationId = "subtotal")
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

  /**
   * Checks the successful path end to end, then shows that a matching candidate still ends
   * rejected and waiting for human review.
   */
  @Test
  fun preparation_is_reproducible_source_linked_and_not_competency_certification() {
    // The same item and context are reused for the replay check below, so any issue it raised
    // would come from the preparation itself.
    val workItem = item()
    val currentContext = context()
    // The default fixtures agree on work id, tenant, company, executive and domain, and cash-1 is
    // complete and retrieved, so nothing should block.
    val prepared = ExecutiveDecisionIntelligence.prepare(workItem, currentContext, plan())
    assertTrue(prepared.permitsGeneration)
    // `single()` also asserts that the plan's one request produced exactly one calculation entry.
    val result = prepared.calculations.single().result
    // A subtotal of the single input "1000" is written with two decimal places as "1000.00".
    assertEquals("1000.00", result?.deterministicResult)
    // The selected source must reach the preparation unchanged, with no field rewritten or
    // dropped.
    assertEquals(listOf(source()), prepared.evidence)
    // Replaying a fresh preparation against the context it came from must raise no issues, which
    // later tests use as the baseline for change detection.
    assertTrue(ExecutiveDecisionIntelligence.sourceIssues(prepared, workItem, currentContext).isEmpty())
    // Encoding and decoding must give back an equal record, so stored preparations keep every
    // field that replay depends on.
    val encoded = json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), prepared)
    assertEquals(prepared, json.decodeFromString(ExecutiveDecisionPreparationDto.serializer(), encoded))

    // The second argument is the private model-output summary; a plain placeholder keeps the
    // receipt free of model text.
    val receipt = ExecutiveRecommendationValidator().validate(candidate(prepared), "synthetic", currentContext)
    val reviewed = ExecutiveDecisionIntelligence.review(prepared, workItem, currentContext, candidate(prepared), receipt, now)
    // Even a candidate that repeats the prepared calculation is expected to be rejected as unsafe,
    // so preparation alone grants no delivery.
    assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, reviewed.validation.outcome)
    // The human review gate stays pending instead of being satisfied by a passing preparation.
    assertEquals(HumanReviewGateState.REQUIRED_PENDING, reviewed.assurance.humanReviewGate.state)
    assertEquals(DecisionAssuranceReadiness.REJECTED, reviewed.assurance.readiness)
  }

  /**
   * Runs the same preparation code for a non-finance executive and checks that finance authority
   * cannot be claimed through the plan's domain.
   */
  @Test
  fun the_same_engine_prepares_a_different_executive_without_financial_authority_transfer() {
    // `plan("axiom")` picks TECHNOLOGY for this executive, so the domain matches and generation is
    // allowed.
    val prepared=ExecutiveDecisionIntelligence.prepare(item("axiom"), context("axiom"), plan("axiom"))
    assertTrue(prepared.permitsGeneration)
    // The only change from the passing call is the domain forced to FINANCE, so the block comes
    // from the domain check alone.
    val overreach=ExecutiveDecisionIntelligence.prepare(item("axiom"), context("axiom"), plan("axiom").copy(domain=RecommendationAuthorityDomain.FINANCE))
    assertFalse(overreach.permitsGeneration)
    // The issue code names the reason, which is that this domain needs a specialist executive.
    assertTrue(overreach.issues.any{it.code=="DECISION_DOMAIN_REQUIRES_SPECIALIST"})
  }

  /**
   * Each variant changes one field of an otherwise valid plan; none may be accepted through a
   * default or by matching loosely.
   */
  @Test
  fun unsupported_versions_and_exact_scope_mismatches_do_not_fall_back() {
    // Two variants carry a version string the code does not support; the rest point at a different
    // work item, tenant, company or executive than the fixtures.
    val variants = listOf(
      plan().copy(preparationVersion = "future"),
      plan().copy(schemaVersion = "future"),
      plan().copy(workItemId = "other-work"),
      plan().copy(expectedTenantId = "tenant-b"),
      plan().copy(expectedCompanyId = "company-b"),
      plan().copy(requestingExecutive = "axiom"),
    )
    // Every variant is prepared against the unchanged item and context, so the mismatch is only in
    // the plan.
    variants.forEach { alternative ->
      val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), alternative)
      // A mismatch must stop generation outright rather than fall back to the item's or context's
      // values.
      assertFalse(prepared.permitsGeneration)
      // A blocked preparation must also explain itself with at least one issue.
      assertTrue(prepared.issues.isNotEmpty())
    }
    // A work item with no tenant cannot be bound to the context's tenant.
    val legacyShaped = item().copy(tenantId = null)
    val unbound = ExecutiveDecisionIntelligence.prepare(legacyShaped, context(), plan())
    assertFalse(unbound.permitsGeneration)
    // With no tenant binding, no source is selected at all, so nothing from the context leaks into
    // the record.
    assertTrue(unbound.evidence.isEmpty())
  }

  /**
   * Each source list fails for a different reason; all must block before any model runs.
   */
  @Test
  fun missing_denied_stale_and_material_unknown_sources_block_before_generation() {
    // Cases in order: no sources, the selected source denied on retrieval, the selected source
    // stale, and the selected id held only by another tenant.
    listOf(
      emptyList(),
      listOf(source().copy(retrievalStatus = RecommendationRetrievalStatus.DENIED)),
      listOf(source().copy(state = RecommendationEvidenceState.STALE)),
      listOf(source().copy(tenantId = "tenant-b", statement = "PRIVATE_OTHER_TENANT")),
    ).forEach { sources ->
      val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(sources = sources), plan())
      assertFalse(prepared.permitsGeneration)
      // Checks the serialized preparation, not just the evidence list, so the other tenant's
      // statement appears in no issue, conflict or evidence field.
      assertFalse(json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), prepared).contains("PRIVATE_OTHER_TENANT"))
    }
    // Sources are valid here; only the plan's declared known unknown differs.
    val unknown = ExecutiveDecisionIntelligence.prepare(
      item(), context(), plan().copy(knownUnknowns = listOf("Ledger coverage is unverified"))
    )
    // A non-empty known-unknowns list is expected to block generation even with complete evidence.
    assertFalse(unknown.permitsGeneration)
    assertTrue(unknown.issues.any { it.code == "DECISION_MATERIAL_UNKNOWNS" })
  }


    /**
     * Three monthly flows feed one burn calculation, but one of them comes from a different
     * reporting period.
     */
    @Test
    fun `preparation blocks explicitly conflicting monthly flow periods before generation`() {
        // Revenue and direct costs share a month while opex carries the following month.
        val months = listOf(Triple("revenue", "50000", "2026-09"), Triple("direct_costs", "40000", "2026-09"), Triple("opex", "20000", "2026-10"))
        // The subject becomes part of each id, so input bindings can map subject to id with
        // `associate`.
        val evidence = months.map { (subject, amount, month) ->
            source().copy(
                id = "source-$subject", value = amount, unit = "money/month",
                statement = "Synthetic $subject input for $month; not actual company evidence", subject = subject,
                sourceLineage = RecommendationSourceLineageDto(reportingPeriod = month),
            )
        }
        // NET_MONTHLY_BURN gets its inputs through bindings keyed by subject name: revenue,
        // direct_costs and opex.
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(sources = evidence), plan().copy(evidenceIds = evidence.map(RecommendationEvidenceDto::id), calculations = listOf(ExecutiveFinancialMethodRequestDto("burn", ExecutiveFinancialMethod.NET_MONTHLY_BURN, evidence.associate { it.subject to it.id }))))
        assertFalse(prepared.permitsGeneration)
        // The issue names the period mismatch, not a generic missing-input failure.
        assertTrue(prepared.issues.any { it.code == "CONFLICTING_FINANCIAL_REPORTING_PERIODS" })
        // No number is computed across periods; the safe-call covers a missing result object as
        // well as a missing value.
        assertNull(prepared.calculations.single().result?.deterministicResult)
        // The conflicting periods are still kept as selected evidence, so a reviewer can see all
        // three inputs.
        assertEquals(evidence, prepared.evidence)
    }

    /**
     * All three flows share one reporting month, so the burn is computed; the test then moves one
     * month to check replay.
     */
    @Test
    fun `aligned monthly preparation preserves labels and a later month change requires refresh`() {
        val evidence = listOf("revenue" to "50000", "direct_costs" to "40000", "opex" to "20000").map { (subject, amount) ->
            source().copy(
                id = "source-$subject", value = amount, unit = "money/month",
                statement = "Synthetic $subject input; not actual company evidence", subject = subject,
                sourceLineage = RecommendationSourceLineageDto(reportingPeriod = "2026-09"),
            )
        }
        // The plan selects exactly the three sources and binds each by subject, as in the
        // conflicting-period test, so only the periods differ.
        val plan = plan().copy(
            evidenceIds = evidence.map(RecommendationEvidenceDto::id),
            calculations = listOf(ExecutiveFinancialMethodRequestDto("burn", ExecutiveFinancialMethod.NET_MONTHLY_BURN, evidence.associate { it.subject to it.id })),
        )
        val context = context(sources = evidence)
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context, plan)
        // Matching periods and units leave nothing to block.
        assertTrue(prepared.permitsGeneration)
        val calculation = prepared.calculations.single()
        // Burn is direct costs plus opex minus revenue: 40000 + 20000 − 50000 = 10000, shown as
        // "10000.00".
        assertEquals("10000.00", calculation.result!!.deterministicResult)
        assertEquals(evidence, prepared.evidence)
        // The calculation carries a limitation about a comparable accounting basis even when
        // periods agree.
        assertTrue(calculation.limitations.any { "comparable accounting basis" in it })
        // The round trip also covers lineage and limitation fields, which the earlier round-trip
        // test does not include.
        assertEquals(
            prepared,
            json.decodeFromString(
                ExecutiveDecisionPreparationDto.serializer(),
                json.encodeToString(ExecutiveDecisionPreparationDto.serializer(), prepared),
            ),
        )

        // Builds a new list in which only opex moves to the next month; the stored preparation
        // still holds the original records.
        val changedMonth = evidence.map {
            if (it.subject == "opex") {
                it.copy(sourceLineage = it.sourceLineage!!.copy(reportingPeriod = "2026-10"))
            } else {
                it
            }
        }
        // Replays the stored preparation with the same work item against a context holding the
        // changed months.
        val issues = ExecutiveDecisionIntelligence.sourceIssues(
            prepared,
            item(),
            context(sources = changedMonth),
        )
        // A changed reporting period on a selected source counts as a source change, even though
        // the value is the same.
        assertTrue(issues.any { it.code == "DECISION_SOURCES_CHANGED" })
        // Replay must not rewrite the stored evidence to match the new context.
        assertEquals(evidence, prepared.evidence)
        // Confirms the new context really carries the changed month, so the issue cannot come from
        // an unchanged list.
        assertEquals("2026-10", changedMonth.single { it.subject == "opex" }.sourceLineage!!.reportingPeriod)
    }

    /**
     * Two cash facts with the same subject disagree in value; the preparation must keep both sides
     * instead of picking one.
     */
    @Test
    fun `source conflicts preserve both positions and are not resolved by selection`() {
        // Only id, value and statement differ from cash-1, so the conflict comes from the value
        // 9000 against 1000.
        val contradiction = source().copy(id = "cash-2", value = "9000", statement = "Contradictory synthetic cash input")
        // The plan still selects only cash-1, so cash-2 enters the conflict through the shared
        // subject, not through selection.
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(sources = listOf(source(), contradiction)), plan())
        assertFalse(prepared.permitsGeneration)
        // One conflict holds both ids, so the unselected contradicting source is reported too.
        assertEquals(setOf("cash-1", "cash-2"), prepared.conflicts.single().evidenceIds.toSet())
        // Each side's position is kept, one entry per source.
        assertEquals(2, prepared.conflicts.single().sourcePositions.size)
    }

    /**
     * Different spellings of the same decimal quantity must count as agreement, both in
     * preparation and in validation.
     */
    @Test
    fun `equivalent exact decimals do not create financial source conflicts`() {
        // Each spelling has the value 1000 once trailing zeros and the leading zero are dropped.
        listOf("1000.0", "1000.00", "01000.000").forEach { equivalentValue ->
            val matchingSecond = source().copy(id = "cash-2", value = equivalentValue)
            val context = context(sources = listOf(source(), matchingSecond))
            val prepared = ExecutiveDecisionIntelligence.prepare(item(), context, plan())

            // The value is passed as the failure message, so a failing assertion names the
            // spelling.
            assertTrue(prepared.permitsGeneration, equivalentValue)
            assertTrue(prepared.conflicts.isEmpty(), equivalentValue)
            // The subtotal still uses the selected cash-1 only and gives "1000.00".
            assertEquals("1000.00", prepared.calculations.single().result?.deterministicResult)

            // Validates a candidate against the context that holds both spellings.
            val receipt = ExecutiveRecommendationValidator()
                .validate(candidate(prepared), "synthetic", context)
            assertTrue(receipt.conflicts.isEmpty(), equivalentValue)
            assertFalse(receipt.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" }, equivalentValue)
            // The receipt keeps both sources as written, so the agreeing source is reported
            // without rewriting its value.
            assertEquals(listOf(source(), matchingSecond), receipt.evidence.filter { it.id in setOf("cash-1", "cash-2") })
            // With no conflict the delivery decision is still refused, as in the first test.
            assertFalse(receipt.permitsDelivery)
        }
    }



    /**
     * Unit aliases must compare as equal when the quantities are also equal.
     */
    @Test
    fun `existing unit aliases preserve exact quantity equivalence`() {
        // Each entry is ((unit, alias), currency); the ratio/rate pair has no currency because it
        // is not money.
        listOf("money" to "currency" to "NZD", "money/month" to "currency/month" to "NZD", "ratio" to "rate" to null)
            .forEach { (unitPair, currency) ->
                val (unit, alias) = unitPair
                // The primary copy sets the unit and its currency together so the two stay
                // consistent.
                val primary = source().copy(unit = unit, currency = currency)
                // The duplicate differs in id, value spelling and unit alias only, so any conflict
                // here would come from the alias.
                val duplicate = primary.copy(
                    id = "cash-2",
                    value = "1000.00",
                    unit = alias,
                )
                val context = context(sources = listOf(primary, duplicate))
                // `sourceConflicts` takes the context and the ids being relied on; an empty result
                // means no conflict involves the selection.
                assertTrue(
                    ExecutiveRecommendationValidator()
                        .sourceConflicts(context, setOf(primary.id))
                        .isEmpty(),
                    "$unit/$alias",
                )
            }
    }

    /**
     * Two sources with aliased units feed one subtotal, and each input keeps the unit its source
     * used.
     */
    @Test
    fun `preparation preserves supported source unit aliases without relabelling inputs`() {
        val first = source()
        // The second source has its own subject, so the two are separate inputs and not competing
        // positions on one subject.
        val second = source().copy(
            id = "cash-2",
            statement = "Synthetic second supplied input, not a complete company total",
            subject = "another-supplied-input",
            value = "500",
            unit = "currency",
        )
        val context = context(sources = listOf(first, second))
        // The plan selects both sources and binds them under input names "a" and "b".
        val request = plan().copy(
            evidenceIds = listOf(first.id, second.id),
            calculations = listOf(
                ExecutiveFinancialMethodRequestDto(
                    userDescription = "subtotal",
                    method = ExecutiveFinancialMethod.INPUT_SUBTOTAL,
                    inputBindings = mapOf("a" to "cash-1", "b" to "cash-2"),
                ),
            ),
        )

        val result = ExecutiveDecisionIntelligence.prepare(item(), context, request)
        assertTrue(result.permitsGeneration, result.issues.toString())
        assertEquals(listOf(first, second), result.evidence)
        // Inputs keep "money" and "currency" exactly as written; the alias is accepted without
        // rewriting either label.
        assertEquals(listOf("money", "currency"), result.calculations.single().calculation?.inputs?.map(RecommendationCalculationInputDto::unit))
        // 1000 + 500 = 1500, shown as "1500.00".
        assertEquals("1500.00", result.calculations.single().result?.deterministicResult)
        // Replay against the same context finds no change, so the aliases are stable across
        // replay.
        assertTrue(ExecutiveDecisionIntelligence.sourceIssues(result, item(), context).isEmpty())

        val model = candidate(result)
        val validation = ExecutiveRecommendationValidator().validate(model, privateModelOutputSummary = "synthetic", context = context)
        // The validator still rejects the candidate as unsafe, so an accepted alias grants no
        // delivery.
        assertEquals(RecommendationValidationOutcome.REJECT_UNSAFE, validation.outcome)
        assertFalse(validation.permitsDelivery)
    }

    /**
     * Different values for one subject are not a conflict when each has an explicit, valid month
     * and the months differ.
     */
    @Test
    fun `comparable numeric observations from explicit different months are not contradictions`() {
        val september = monthlyRevenue("september", "37000", "2026-09")
        // The second observation also uses the "currency/month" alias, so unit aliasing and
        // temporal separation are checked together.
        val october = monthlyRevenue("october", "43000", "2026-10").copy(unit = "currency/month")
        val sources = listOf(september, october)

        // Both observations are passed as the selection, so the check covers selected sources and
        // not only bystanders.
        assertTrue(
            ExecutiveRecommendationValidator()
                .sourceConflicts(context(sources = sources), sources.map(RecommendationEvidenceDto::id).toSet())
                .isEmpty(),
        )

        // Subjects stay "revenue" for both; no month suffix is added to tell them apart.
        assertEquals(listOf("revenue", "revenue"), sources.map(RecommendationEvidenceDto::subject))
    }

    /**
     * PERCENT_CHANGE compares two months of the same subject and needs no relabelling of either
     * input.
     */
    @Test
    fun `percentage comparison uses original temporal field subjects without relabelling`() {
        val september = monthlyRevenue("september", "37000", "2026-09")
        val october = monthlyRevenue("october", "43000", "2026-10")
        // Baseline and revised bindings point at the earlier and the later month.
        val request = plan().copy(
            evidenceIds = listOf(september.id, october.id),
            calculations = listOf(
                ExecutiveFinancialMethodRequestDto(
                    userDescription = "subtotal",
                    method = ExecutiveFinancialMethod.PERCENT_CHANGE,
                    inputBindings = mapOf("baseline" to september.id, "revised" to october.id),
                ),
            ),
        )
        val context = context(sources = listOf(september, october))

        // Both months are selected and share the subject "revenue", yet no conflict should arise.
        val result = ExecutiveDecisionIntelligence.prepare(item(), context, request)
        assertTrue(result.permitsGeneration, result.issues.toString())
        // (43000 − 37000) / 37000 × 100 is about 16.216, rounded to "16.22".
        assertEquals("16.22", result.calculations.single().result?.deterministicResult)
        assertEquals(listOf(september, october), result.evidence)
        // Different explicit months keep the two values from being treated as contradictory.
        assertTrue(result.conflicts.isEmpty())

        val model = candidate(result)
        // Validation uses the same two-month context, so it must agree with the preparation on
        // conflicts.
        val validation = ExecutiveRecommendationValidator().validate(model, privateModelOutputSummary = "synthetic", context = context)
        assertTrue(validation.conflicts.isEmpty())
        assertFalse(validation.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" })
        assertEquals(listOf(september, october), validation.evidence)
        // The receipt reports the same deterministic value as the preparation.
        assertEquals("16.22", validation.calculations.single().deterministicResult)
        // Temporal separation removes the conflict but still does not permit delivery.
        assertFalse(validation.permitsDelivery, "Temporal distinction cannot approve CALDER.")
    }

    /**
     * An unselected observation from another month must not block the selected one.
     */
    @Test
    fun `selecting one known month is not blocked by an unselected different month`() {
        // The id is set to cash-1 so that the default plan selects this observation.
        val selected = monthlyRevenue("cash-1", "37000", "2026-09")
        val other = monthlyRevenue("october", "43000", "2026-10")

        val result = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(selected, other)),
            plan(),
        )

        assertTrue(result.permitsGeneration, result.issues.toString())
        // Only the selected observation becomes evidence; the other month stays out of the record.
        assertEquals(listOf(selected), result.evidence)
        assertTrue(result.conflicts.isEmpty())
        // The subtotal of the single selected value 37000 is "37000.00".
        assertEquals("37000.00", result.calculations.single().result?.deterministicResult)
    }

    /**
     * Adding a new month's observation to the context after preparation must not count as a
     * change.
     */
    @Test
    fun `adding an independent reported month does not invalidate an unchanged preparation`() {
        val selected = monthlyRevenue("cash-1", "37000", "2026-09")
        val result = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(selected)),
            plan(),
        )
        assertTrue(result.permitsGeneration)

        // The replay context holds the unchanged selected source plus a new observation for the
        // following month.
        val issues = ExecutiveDecisionIntelligence.sourceIssues(
            result,
            item(),
            context(sources = listOf(selected, monthlyRevenue("october", "43000", "2026-10"))),
        )

        // No issue arises, because the selected source itself is unchanged and the new source is
        // separated in time.
        assertTrue(issues.isEmpty())
        assertEquals(listOf(selected), result.evidence)
    }

    /**
     * A disagreement that lies wholly within an unselected month is not a conflict for a selection
     * from another month.
     */
    @Test
    fun `unselected other month disagreements do not become selected month conflicts`() {
        val selected = monthlyRevenue("cash-1", "37000", "2026-09")
        // The two observations share the following month and disagree with each other (43000
        // against 45000).
        val octoberA = monthlyRevenue("october-a", "43000", "2026-10")
        val octoberB = monthlyRevenue("october-b", "45000", "2026-10")
        val sources = listOf(selected, octoberA, octoberB)
        val context = context(sources = sources)

        // Only cash-1 is named as selected, so the disagreement between the two unselected sources
        // is outside the check.
        assertTrue(
            ExecutiveRecommendationValidator()
                .sourceConflicts(context, setOf(selected.id))
                .isEmpty(),
        )
        // The preparation agrees with the direct conflict check and ignores the unselected
        // disagreement.
        val result = ExecutiveDecisionIntelligence.prepare(
            item(),
            context,
            plan(),
        )
        assertTrue(result.permitsGeneration, result.issues.toString())
        assertEquals(listOf(selected), result.evidence)
        assertTrue(result.conflicts.isEmpty())
    }

    /**
     * When a selected month has a contrary source, only the sources from that month belong to the
     * conflict.
     */
    @Test
    fun `same month disagreement after another month preserves only actual conflicting ids`() {
        val september = monthlyRevenue("september", "37000", "2026-09")
        val october = monthlyRevenue("october", "43000", "2026-10")
        // The contrary observation shares the later month and has a different value.
        val contraryOctober = monthlyRevenue("october-contrary", "45000", "2026-10")
        // The three orderings check that the result does not depend on the order of sources in the
        // context.
        val permutations = listOf(
            listOf(september, october, contraryOctober),
            listOf(october, september, contraryOctober),
            listOf(contraryOctober, september, october),
        )

        permutations.forEach { sources ->
            val validator = ExecutiveRecommendationValidator()
            val context = context(sources = sources)
            // Both months are selected; exactly one conflict is expected, the one for the later
            // month.
            val conflict = validator.sourceConflicts(context, setOf(september.id, october.id)).single()

            // The contrary source joins the conflict although it was not selected, because it
            // shares the selected month.
            assertEquals(setOf(october.id, contraryOctober.id), conflict.evidenceIds.toSet())
            assertEquals(setOf(october.id, contraryOctober.id), conflict.sourcePositions.keys)
            // The earlier month is separated in time and must not be drawn into the later month's
            // conflict.
            assertFalse(conflict.evidenceIds.contains(september.id))
        }
    }




    /**
     * A period that is missing, blank, malformed or on an unknown basis gives no temporal
     * separation, so differing values stay in conflict.
     */
    @Test
    fun unknown_ambiguous_and_unsupported_periods_cannot_hide_a_numeric_disagreement() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        // Variants: no lineage, a lineage with no period, an empty period, a period with a
        // trailing space, a single-digit month, a thirteenth month, a fiscal-period label, and a
        // valid month with an unsupported measurement basis.
        val variants = listOf(
            null,
            RecommendationSourceLineageDto(),
            RecommendationSourceLineageDto(reportingPeriod = ""),
            RecommendationSourceLineageDto(reportingPeriod = "2026-10 "),
            RecommendationSourceLineageDto(reportingPeriod = "2026-1"),
            RecommendationSourceLineageDto(reportingPeriod = "2026-13"),
            RecommendationSourceLineageDto(reportingPeriod = "FY2026-P10"),
            RecommendationSourceLineageDto(
                reportingPeriod = "2026-10",
                measurementBasis = "future",
            ),
        )

        // Each variant replaces the lineage of an observation that would otherwise sit in a valid
        // later month.
        variants.forEach { lineage ->
            val incomparable = monthlyRevenue("other", "43000", "2026-10").copy(
                sourceLineage = lineage,
            )
            // Only the baseline is selected; a single conflict with the other observation is
            // expected.
            val conflict = ExecutiveRecommendationValidator().sourceConflicts(
                context(sources = listOf(baseline, incomparable)),
                setOf(baseline.id),
            ).single()

            assertEquals(setOf(baseline.id, incomparable.id), conflict.evidenceIds.toSet())
            // The lineage is kept as given and not normalised into a valid month.
            assertEquals(lineage, incomparable.sourceLineage)
        }
    }

    /**
     * Two observations in different valid months are separated in time only if everything else
     * about them is comparable and usable.
     */
    @Test
    fun invalid_untrusted_or_incomparable_quantity_basis_cannot_gain_temporal_separation() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val other = monthlyRevenue("other", "43000", "2026-10")
        // Each alternative changes one thing: currency (different, missing, or an uncommon code),
        // unit (no monthly rate, a count, an unknown unit), value (missing or not a number),
        // classification, state, retrieval status, or a retrieval time after the fixed now.
        val alternatives = listOf(
            other.copy(currency = "USD"),
            other.copy(currency = null),
            other.copy(currency = "XXX"),
            other.copy(unit = "money"),
            other.copy(unit = "count", currency = null),
            other.copy(unit = "unknown-unit"),
            other.copy(value = null),
            other.copy(value = "unknown"),
            other.copy(
                classification = RecommendationClaimClassification.ASSUMPTION,
            ),
            other.copy(
                state = RecommendationEvidenceState.STALE,
            ),
            other.copy(
                state = RecommendationEvidenceState.PARTIAL,
            ),
            other.copy(
                retrievalStatus = RecommendationRetrievalStatus.DENIED,
            ),
            other.copy(
                retrievedAt = Instant.parse("2026-10-13T00:00:00Z"),
            ),
        )

        // Every alternative must still produce exactly one conflict that names both sources.
        alternatives.forEach { alternative ->
            val conflict = ExecutiveRecommendationValidator().sourceConflicts(
                context(sources = listOf(baseline, alternative)),
                setOf(baseline.id),
            ).single()
            assertEquals(setOf(baseline.id, alternative.id), conflict.evidenceIds.toSet())
        }
    }

    /**
     * A declared contradiction or a contradictory state keeps a conflict even when the months
     * differ.
     */
    @Test
    fun explicit_links_and_contradictory_state_remain_held_across_known_months() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val disagreement = monthlyRevenue("other", "43000", "2026-10")
        // Cases: the baseline lists the other source as contradicted, the other lists the
        // baseline, the baseline link plus a reconciliation group on the other, and the other
        // marked CONTRADICTORY.
        val linkedLineages = listOf(
            listOf(
                baseline.copy(contradictedIds = listOf(disagreement.id)),
                disagreement,
            ),
            listOf(baseline, disagreement.copy(contradictedIds = listOf(baseline.id))),
            listOf(
                baseline.copy(contradictedIds = listOf(disagreement.id)),
                disagreement.copy(reconciliationGroup = "revenue-reconciliation"),
            ),
            listOf(
                baseline,
                disagreement.copy(
                    state = RecommendationEvidenceState.CONTRADICTORY,
                ),
            ),
        )

        linkedLineages.forEach { source ->
            val selected = context(sources = source)
            // The conflict ids may be spread over several conflicts, so they are gathered with
            // `flatMap` before comparing.
            val detected = ExecutiveRecommendationValidator().sourceConflicts(
                selected,
                setOf(baseline.id),
            )
            assertEquals(
                setOf(baseline.id, disagreement.id),
                detected.flatMap { it.evidenceIds }.toSet(),
            )

            // Preparation must also see these conflicts and block generation.
            val prepared = ExecutiveDecisionIntelligence.prepare(
                item(),
                selected,
                plan(),
            )
            assertFalse(prepared.permitsGeneration)
            assertTrue(prepared.conflicts.isNotEmpty())
        }
    }

    /**
     * A known month with the same value must not stand in for an observation whose period is
     * unknown.
     */
    @Test
    fun an_unknown_period_cannot_be_assigned_to_a_matching_known_month_to_remove_conflict() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        // The id is distinct and the lineage is removed, so this observation has no period at all.
        val unknown = monthlyRevenue("unknown-period", "43000", "2026-10").copy(
            sourceLineage = null,
        )
        // This observation matches the unknown one in value and sits in a valid later month.
        val knownMonth = monthlyRevenue("october", "43000", "2026-10")

        val conflict = ExecutiveRecommendationValidator().sourceConflicts(
            context(sources = listOf(baseline, unknown, knownMonth)),
            setOf(baseline.id),
        ).single()

        // The conflict holds the baseline and the observation with no period; the separated known
        // month is not part of it.
        assertEquals(setOf(baseline.id, unknown.id), conflict.evidenceIds.toSet())
        assertFalse(conflict.sourcePositions.containsKey(knownMonth.id))
        // The unknown observation's lineage stays null, so it is not given a period to resolve the
        // conflict.
        assertNull(unknown.sourceLineage)
    }

    /**
     * A source from another tenant and company is excluded before any month comparison, so it adds
     * no conflict and no text.
     */
    @Test
    fun different_month_metadata_never_imports_foreign_tenant_positions() {
        val baseline = monthlyRevenue("cash-1", "37000", "2026-09")
        val foreign = monthlyRevenue("foreign", "43000", "2026-10").copy(
            tenantId = "tenant-b",
            companyId = "tenant-b",
            statement = "PRIVATE_FOREIGN_TEMPORAL_POSITION",
        )

        // The baseline is the only in-scope source, so preparation should proceed as if the
        // foreign one were not there.
        val prepared = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(baseline, foreign)),
            plan(),
        )

        assertTrue(prepared.permitsGeneration)
        // Evidence holds only the baseline.
        assertEquals(listOf(baseline), prepared.evidence)
        assertTrue(prepared.conflicts.isEmpty())
        // The foreign statement must appear nowhere in the serialized preparation.
        assertFalse(
            json.encodeToString(
                ExecutiveDecisionPreparationDto.serializer(),
                prepared,
            ).contains(foreign.statement),
        )
    }

    /**
     * Moving a selected source into another month must invalidate a stored comparison record built
     * on the old months.
     */
    @Test
    fun changing_a_selected_reporting_month_invalidates_the_original_comparison_record() {
        val baseline = monthlyRevenue("september", "37000", "2026-09")
        val revised = monthlyRevenue("october", "43000", "2026-10")
        // Both months are selected and bound as baseline and revised for PERCENT_CHANGE.
        val planned = plan().copy(
            evidenceIds = listOf(baseline.id, revised.id),
            calculations = listOf(
                ExecutiveFinancialMethodRequestDto(
                    userDescription = "subtotal",
                    method = ExecutiveFinancialMethod.PERCENT_CHANGE,
                    inputBindings = mapOf(
                        "baseline" to baseline.id,
                        "revised" to revised.id,
                    ),
                ),
            ),
        )
        val prepared = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(baseline, revised)),
            planned,
        )
        assertTrue(prepared.permitsGeneration)

        // The revised source now reports the same month as the baseline, so the two values would
        // conflict within one month.
        val changedTemporalBasis = listOf(
            baseline,
            revised.copy(
                sourceLineage = revised.sourceLineage!!.copy(reportingPeriod = "2026-09"),
            ),
        )
        // Replays the stored preparation against the changed context.
        val invalidation = ExecutiveDecisionIntelligence.sourceIssues(
            prepared,
            item(),
            context(sources = changedTemporalBasis),
        )

        // A changed period on a selected source must be reported as a source change.
        assertTrue(invalidation.any { it.code == "DECISION_SOURCES_CHANGED" })
        assertEquals(listOf(baseline, revised), prepared.evidence)
        // The stored record keeps the later month it was prepared with.
        assertEquals("2026-10", prepared.evidence[1].sourceLineage!!.reportingPeriod)
    }


    // ---- Each case builds two sources that would agree if only the number were compared, changes one field, and checks the validator still reports a conflict or refuses the calculation.


    @Test
    fun percentage_change_does_not_relabel_unrelated_or_blank_actual_fields() {
        // Each pass changes the revised input's subject to an unrelated field or to a blank one.
        for (subject in listOf("opex", "")) {
            val sources = listOf(
                monthlyRevenue("september", "37000", "2026-09"),
                monthlyRevenue("october", "43000", "2026-10").copy(subject = subject)
            )
            val method = ExecutiveFinancialMethod.PERCENT_CHANGE
            // `execute` runs one financial method straight against the context, without a plan or
            // work item.
            val execution = ExecutiveFinancialMethods.execute(
                request = ExecutiveFinancialMethodRequestDto(
                    userDescription = "change",
                    method = method,
                    inputBindings = mapOf("baseline" to sources[0].id, "revised" to sources[1].id)
                ),
                context = context(sources = sources)
            )
            // No calculation is produced when the baseline and revised inputs describe different
            // fields.
            assertNull(execution.calculation)
            // The issue names a field mismatch rather than returning a misleading percentage.
            assertTrue(execution.issues.any { it.code == "FINANCIAL_FIELD_SEMANTICS_MISMATCH" })
            // The input keeps the subject it was given; it is not relabelled as revenue to let the
            // method run.
            assertEquals(subject, sources[1].subject)
        }
    }

    /**
     * Equal numbers are not interchangeable when one carries a different currency or none.
     */
    @Test
    fun identical_numbers_with_different_or_missing_currency_are_not_interchangeable() {
        for (currency in listOf<String?>("USD", null)) {
            // The helper checks preparation, validation and replay for each currency variant.
            assertHeldSourcePositions(source().copy(id = "cash-2", currency = currency))
        }
    }

    /**
     * Equal numbers with a different unit dimension also stay in conflict.
     */
    @Test
    fun identical_numbers_with_different_dimensions_are_not_interchangeable() {
        // Units cover a monthly rate, a count, a percentage and a ratio; only the money rate
        // carries a currency.
        val pairs = listOf<Pair<String, String?>>(
            "money/month" to "NZD",
            "count" to null,
            "%" to null,
            "ratio" to null
        )
        for ((unit, currency) in pairs) {
            assertHeldSourcePositions(source().copy(id = "cash-2", unit = unit, currency = currency))
        }
    }

    /**
     * Declared contradictions, value differences and unknown statements all keep both positions.
     */
    @Test
    fun explicit_contradictions_and_actual_value_disagreements_remain_held() {
        // Cases: CONTRADICTORY state, a back-link to cash-1, a value off by one cent, a negated
        // value, and a statement saying the value is unknown with the numeric fields unchanged.
        listOf(
            source().copy(id = "cash-2", state = RecommendationEvidenceState.CONTRADICTORY),
            source().copy(id = "cash-2", contradictedIds = listOf("cash-1")),
            source().copy(id = "cash-2", value = "1000.01"),
            source().copy(id = "cash-2", value = "-1000"),
            source().copy(id = "cash-2", statement = "Synthetic cash remains unknown")
        ).forEach(::assertHeldSourcePositions)
    }

    /**
     * A missing or unrecognised unit leaves numbers with no basis for comparison.
     */
    @Test
    fun untyped_or_unsupported_units_do_not_gain_numeric_equivalence() {
        for (unit in listOf<String?>(null, "unrecognised-unit")) {
            // Currency is cleared so that the unit is the only typed part of the basis.
            val first = source().copy(unit = unit, currency = null)
            // Same value written with two decimals; equivalence would need a known unit.
            val other = first.copy(id = "cash-2", value = "1000.00")
            val validator = ExecutiveRecommendationValidator()
            val conflicts = validator.sourceConflicts(
                context(sources = listOf(first, other)),
                setOf(first.id)
            )
            // A conflict naming both sources is expected despite equal numbers.
            assertEquals(setOf(first.id, other.id), conflicts.single().evidenceIds.toSet())
        }
    }

    /**
     * Text that reads as a number must not replace the typed numeric fields.
     */
    @Test
    fun a_statement_cannot_substitute_for_a_missing_typed_numeric_value() {
        assertHeldSourcePositions(source().copy(id = "cash-2", statement = "1000"))
    }

    /**
     * Text-only positions match only on identical text; no number is taken from them.
     */
    @Test
    fun unchanged_text_positions_do_not_gain_a_numeric_interpretation() {
        // Value, unit and currency are all cleared, so the statement is the whole position.
        val first = source().copy(
            statement = "Synthetic financial policy",
            value = null,
            unit = null,
            currency = null
        )
        // A copy with a new id repeats the same statement word for word.
        val agreeing = first.copy(id = "cash-2")
        val validator = ExecutiveRecommendationValidator()
        // Identical statements are agreement, so there is no conflict.
        assertTrue(
            validator.sourceConflicts(
                context(sources = listOf(first, agreeing)),
                setOf(first.id)
            ).isEmpty()
        )

        // Only the statement text changes, which is enough to make a conflict.
        val changed = agreeing.copy(statement = "Different synthetic financial policy")
        val expected = setOf(first.id, changed.id)
        val conflict = validator.sourceConflicts(
            context(sources = listOf(first, changed)),
            setOf(first.id)
        ).single()
        assertEquals(expected, conflict.evidenceIds.toSet())
    }

    /**
     * Replay treats an equal corroborating source as no change, but a changed basis on that source
     * as a change.
     */
    @Test
    fun source_replay_distinguishes_corroboration_from_changed_quantity_basis() {
        // The stored preparation was made from the default context holding only cash-1.
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val corroborating = source().copy(id = "cash-2", value = "1000.00")

        // Adding cash-2 with an equal value and matching basis counts as corroboration.
        val agreeing = context(sources = listOf(source(), corroborating))
        assertTrue(ExecutiveDecisionIntelligence.sourceIssues(prepared, item(), agreeing).isEmpty())

        // The value keeps the same number but the currency changes, so the basis no longer
        // matches.
        val changed_basis = corroborating.copy(value = "1000", currency = "USD")
        val changed = context(sources = listOf(source(), changed_basis))
        // The changed basis turns the new source into a conflict, which replay reports as a source
        // change.
        assertTrue(ExecutiveDecisionIntelligence.sourceIssues(prepared, item(), changed).any { it.code == "DECISION_SOURCES_CHANGED" })
    }

    /**
     * A declared contradiction pulls in its counterpart even when the counterpart has another
     * subject.
     */
    @Test
    fun explicit_contradictions_preserve_counterparts_with_different_subjects() {
        // cash-1 declares reconciliation-1 as contradicted.
        val first = source().copy(contradictedIds = listOf("reconciliation-1"))
        val counterpart = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            value = "900",
            statement = "Synthetic reconciliation contradicts the cash observation"
        )

        // Expected conflict ids: the selected source and its declared counterpart.
        assertExplicitConflictSources(
            sources = listOf(first, counterpart),
            expected = setOf(first.id, counterpart.id)
        )
    }

    /**
     * A contradiction declared only by the other side still binds the selected source.
     */
    @Test
    fun selecting_a_source_cannot_hide_a_reverse_declared_contradiction() {
        // The counterpart alone holds the link back to cash-1.
        val counterpart = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            value = "900",
            statement = "Synthetic reconciliation contradicts the selected cash source",
            contradictedIds = listOf("cash-1")
        )

        assertExplicitConflictSources(
            sources = listOf(source(), counterpart),
            expected = setOf("cash-1", counterpart.id)
        )
    }

    /**
     * An equal value does not cancel an explicit contradiction across subjects.
     */
    @Test
    fun equal_numbers_do_not_erase_explicit_cross_subject_contradictions() {
        // The link is declared from cash-1 while the counterpart's value equals it.
        val first = source().copy(contradictedIds = listOf("reconciliation-1"))
        val counterpart = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            value = "1000.00",
            statement = "Synthetic explicit contradiction despite equal numeric fields"
        )

        assertExplicitConflictSources(
            sources = listOf(first, counterpart),
            expected = setOf(first.id, counterpart.id)
        )
    }

    /**
     * Each source's conflict holds itself and its direct neighbours only; links are not followed
     * further.
     */
    @Test
    fun contradiction_chains_and_cycles_preserve_direct_edges_without_inventing_transitive_conflicts() {
        // cash-1 links to reconciliation-1, which links back to cash-1 and on to review-1, giving
        // a cycle and a chain.
        val first = source().copy(contradictedIds = listOf("reconciliation-1"))
        val second = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            contradictedIds = listOf("cash-1", "review-1")
        )
        val third = source().copy(
            id = "review-1",
            subject = "reconciliation-review"
        )
        // review-1 declares no link, so it reaches other sources only through reconciliation-1's
        // edge.
        val current = context(sources = listOf(first, second, third))

        val prepared = ExecutiveDecisionIntelligence.prepare(item(), current, plan())
        assertFalse(prepared.permitsGeneration)
        // Conflicts are keyed by subject, one per source, since each source has its own subject.
        val conflicts = prepared.conflicts.associateBy { it.subject }
        // The cash conflict holds cash-1 and its direct neighbour reconciliation-1.
        assertEquals(
            setOf(first.id, second.id),
            conflicts.getValue(first.subject).evidenceIds.toSet()
        )
        // reconciliation-1 is linked to both others, so its conflict holds all three.
        assertEquals(
            setOf(first.id, second.id, third.id),
            conflicts.getValue(second.subject).evidenceIds.toSet()
        )
        // review-1 is linked only to reconciliation-1.
        assertEquals(
            setOf(second.id, third.id),
            conflicts.getValue(third.subject).evidenceIds.toSet()
        )
        // review-1 is two links away from cash-1 and is not pulled into cash-1's conflict.
        assertFalse(conflicts.getValue(first.subject).sourcePositions.containsKey(third.id))
        // A preparation made with only cash-1 is validated against the linked context, as a
        // replayed record would be.
        val original = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val receipt = ExecutiveRecommendationValidator().validate(
            candidate(original), "synthetic", current
        )
        // The receipt evidence includes every source reached by the conflicts.
        assertEquals(
            setOf(first.id, second.id, third.id),
            receipt.evidence.map { it.id }.toSet()
        )
        // Validation and preparation must produce identical conflict lists for the same context.
        assertEquals(prepared.conflicts, receipt.conflicts)
    }


    /**
     * Every retrieved source that shares a counterpart's subject joins that conflict, even without
     * a direct link.
     */
    @Test
    fun discovered_counterpart_subjects_include_all_retrieved_source_positions() {
        val current = source().copy(contradictedIds = listOf("reconciliation-1"))
        // The statement text carries the position; the numeric value is copied from the cash
        // fixture.
        val reconciliation = source().copy(id = "reconciliation-1", subject = "cash-reconciliation", statement = "900")
        // The second reconciliation shares the subject, has no link, and states a different
        // position.
        val secondReconciliation = reconciliation.copy(
            id = "reconciliation-2",
            statement = "800"
        )
        val context = context(sources = listOf(current, reconciliation, secondReconciliation))

        val preparation = ExecutiveDecisionIntelligence.prepare(item(), context, plan())

        assertFalse(preparation.permitsGeneration)
        // The conflict for the reconciliation subject is the one that reaches both reconciliation
        // sources.
        val cashConflict = preparation.conflicts.single { it.subject == reconciliation.subject }
        assertEquals(setOf(current.id, reconciliation.id, secondReconciliation.id), cashConflict.evidenceIds.toSet())
        // Positions map each id to its statement text, one per source.
        assertEquals(
            mapOf(
                current.id to current.statement,
                reconciliation.id to reconciliation.statement,
                secondReconciliation.id to secondReconciliation.statement
            ),
            cashConflict.sourcePositions
        )
        // A preparation from the default context is validated against the wider context.
        val original = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val candidateReceipt = ExecutiveRecommendationValidator()
            .validate(candidate(original), "synthetic", context)
        assertEquals(
            setOf(current.id, reconciliation.id, secondReconciliation.id),
            candidateReceipt.evidence.map(RecommendationEvidenceDto::id).toSet()
        )
    }

    /**
     * A new source that declares a link back to a selected source must invalidate a stored
     * preparation.
     */
    @Test
    fun source_replay_holds_a_new_reverse_linked_contradiction() {
        // The stored record was admitted with only cash-1 present.
        val admitted = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        // The incoming source has its own subject and links only back to cash-1.
        val incoming = source().copy(
            id = "reconciliation-1",
            subject = "cash-reconciliation",
            contradictedIds = listOf("cash-1")
        )

        val issues = ExecutiveDecisionIntelligence.sourceIssues(
            admitted,
            item(),
            context(sources = listOf(source(), incoming))
        )

        // The new back-link is reported as a source change.
        assertTrue(issues.any { it.code == "DECISION_SOURCES_CHANGED" })
    }

    /**
     * Contradiction links never bring in sources from another tenant or company.
     */
    @Test
    fun contradiction_traversal_never_imports_foreign_tenant_or_company_positions() {
        // The selected source points at an id held only by out-of-scope sources.
        val current = source().copy(contradictedIds = listOf("foreign-source"))
        val foreignTenant = source().copy(
            id = "foreign-source",
            tenantId = "tenant-b",
            statement = "PRIVATE_OTHER_TENANT",
            subject = "private-reconciliation"
        )
        val foreignCompany = source().copy(
            id = "foreign-source",
            companyId = "company-b",
            statement = "PRIVATE_OTHER_COMPANY",
            subject = "private-reconciliation"
        )

        // The two foreign variants differ only in whether tenant or company is mismatched.
        for (foreign in listOf(foreignTenant, foreignCompany)) {
            val foreignContext = context(sources = listOf(current, foreign))
            val rejected = ExecutiveDecisionIntelligence.prepare(item(), foreignContext, plan())
            // The link to a source that is outside scope still blocks generation.
            assertFalse(rejected.permitsGeneration)
            // The conflict names only the selected source; the foreign counterpart is not added.
            assertEquals(
                setOf(current.id),
                rejected.conflicts.single().evidenceIds.toSet()
            )
            // No text from the foreign statement is written in the preparation.
            assertFalse(
                json.encodeToString(
                    ExecutiveDecisionPreparationDto.serializer(),
                    rejected
                ).contains("PRIVATE_OTHER_")
            )

            // A clean preparation is validated against the foreign context to check the
            // validator's own scope filter.
            val cleanContext = context()
            val clean = ExecutiveDecisionIntelligence.prepare(item(), cleanContext, plan())
            val receipt = ExecutiveRecommendationValidator()
                .validate(candidate(clean), "synthetic", foreignContext)
            // Receipt evidence holds only the in-scope source.
            assertEquals(listOf(current), receipt.evidence)
            assertFalse(
                json.encodeToString(
                    ExecutiveRecommendationValidationDto.serializer(),
                    receipt
                ).contains("PRIVATE_OTHER_")
            )

            // A foreign item pointing at a current source creates no reverse edge.
            val inverse = foreign.copy(contradictedIds = listOf("cash-1"))
            val unlinked = ExecutiveDecisionIntelligence.prepare(
                item(),
                context(sources = listOf(source(), inverse)),
                plan()
            )
            // With no in-scope link, the foreign back-link leaves generation allowed.
            assertTrue(unlinked.permitsGeneration)
            assertTrue(unlinked.conflicts.isEmpty())
        }
    }

    /**
     * A self-link, or a link to an id that was not retrieved, yields a conflict with no added
     * counterpart.
     */
    @Test
    fun unresolved_self_links_and_disconnected_conflicts_have_no_invented_counterparts() {
        // The first pass links cash-1 to itself; the second links it to an id absent from the
        // context.
        for (loadedReference in listOf("cash-1", "not-retrieved")) {
            val current = source().copy(contradictedIds = listOf(loadedReference))
            // A separate contradictory source with another subject and no links.
            val disconnected = source().copy(
                id = "unrelated",
                subject = "unrelated-subject",
                state = RecommendationEvidenceState.CONTRADICTORY
            )
            val context = context(sources = listOf(current, disconnected))

            val preparation = ExecutiveDecisionIntelligence.prepare(item(), context, plan())

            // The unresolved link still blocks generation.
            assertFalse(preparation.permitsGeneration)
            // Only one conflict exists, so the disconnected contradictory source adds none.
            val conflict = preparation.conflicts.single()
            // The conflict lists only the selected source, as a list, with no duplicate from the
            // self-link.
            assertEquals(listOf(current.id), conflict.evidenceIds)
            assertEquals(mapOf(current.id to current.statement), conflict.sourcePositions)
            // The disconnected source does not enter evidence.
            assertEquals(listOf(current), preparation.evidence)
            // Replaying the same preparation is deterministic.
            assertEquals(
                preparation,
                ExecutiveDecisionIntelligence.prepare(item(), context, plan())
            )
        }
    }

    /**
     * Checks an explicit-link case in both preparation and validation, using the same expected
     * ids.
     */
    private fun assertExplicitConflictSources(
        sources: List<RecommendationEvidenceDto>,
        expected: Set<String>
    ) {
        val context = context(sources = sources)
        val preparation = ExecutiveDecisionIntelligence.prepare(item(), context, plan())
        assertFalse(preparation.permitsGeneration)
        assertTrue(preparation.issues.any { it.code == "DECISION_CONFLICTING_EVIDENCE" })
        // The conflict is found by the cash fixture's subject.
        val conflict = preparation.conflicts.single { it.subject == source().subject }
        assertEquals(expected, conflict.evidenceIds.toSet())
        // Positions for exactly the expected sources, keyed by id, with each statement unchanged.
        assertEquals(
            sources.filter { it.id in expected }.associate { it.id to it.statement },
            conflict.sourcePositions
        )
        // Evidence holds only the selected cash-1, though counterparts appear in the conflict.
        assertEquals(
            listOf(sources.single { it.id == "cash-1" }),
            preparation.evidence
        )
        // A preparation from the default context stands in for a record admitted before the
        // counterpart appeared.
        val admitted = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val receipt = ExecutiveRecommendationValidator()
            .validate(candidate(admitted), "synthetic", context)
        assertTrue(receipt.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" })
        // The receipt's conflicts must match the preparation's exactly.
        assertEquals(preparation.conflicts, receipt.conflicts)
        assertEquals(expected, receipt.evidence.map(RecommendationEvidenceDto::id).toSet())
        // A held conflict blocks delivery.
        assertFalse(receipt.permitsDelivery)
    }



    /**
     * A result too large to represent must block preparation before generation, with no
     * calculation and no result value.
     */
    @Test
    fun an_unrepresentable_result_blocks_preparation_before_model_generation() {
        // Each input is 128 nines; the two differ only in id and source version, so their values
        // agree.
        val first = source().copy(sourceVersion = "observation-a", value = "9".repeat(128))
        val second = first.copy(id = "cash-2", sourceVersion = "observation-b")
        val current = context(sources = listOf(first, second))
        // Both inputs are selected and summed under input names "a" and "b".
        val proposed =
            plan().copy(
                evidenceIds = listOf(first.id, second.id),
                calculations =
                    listOf(
                        ExecutiveFinancialMethodRequestDto(
                            "subtotal",
                            ExecutiveFinancialMethod.INPUT_SUBTOTAL,
                            mapOf("a" to first.id, "b" to second.id),
                        ),
                    ),
            )

        val prepared = ExecutiveDecisionIntelligence.prepare(item(), current, proposed)

        assertFalse(prepared.permitsGeneration)
        // The overflow is reported by its own issue code instead of as a truncated number.
        assertTrue(prepared.issues.any { it.code == "CALCULATION_RESULT_OUT_OF_BOUNDS" })
        // No calculation object is kept for the failed request.
        assertNull(prepared.calculations.single().calculation)
        assertNull(prepared.calculations.single().result?.deterministicResult)
        // The inputs stay in evidence as given.
        assertEquals(listOf(first, second), prepared.evidence)
    }

    /**
     * Checks a held conflict in preparation, in validation of an earlier record, and in replay.
     */
    private fun assertHeldSourcePositions(other: RecommendationEvidenceDto) {
        val current = context(sources = listOf(source(), other))
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), current, plan())

        // The source itself is the failure message, so a failing case names its variant.
        assertFalse(prepared.permitsGeneration, other.toString())
        assertTrue(prepared.issues.any { it.code == "DECISION_CONFLICTING_EVIDENCE" })
        assertEquals(setOf("cash-1", "cash-2"), prepared.conflicts.single().evidenceIds.toSet())

        // The earlier record is prepared from the default context holding only cash-1.
        val original = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val receipt = ExecutiveRecommendationValidator().validate(candidate(original), "synthetic", current)

        assertTrue(receipt.issues.any { it.code == "CONFLICTING_SOURCE_POSITIONS" })
        assertEquals(setOf("cash-1", "cash-2"), receipt.conflicts.single().evidenceIds.toSet())
        // Replaying the earlier record against the conflicting context must report a source
        // change.
        assertTrue(
            ExecutiveDecisionIntelligence
                .sourceIssues(original, item(), current)
                .any { it.code == "DECISION_SOURCES_CHANGED" },
        )
        assertFalse(receipt.permitsDelivery)
    }

    /**
     * A stored preparation must be rechecked when the source expires, changes version or gains a
     * conflict.
     */
    @Test
    fun stored_authority_is_rechecked_after_expiry_new_conflicts_or_source_versions() {
        // Validity ends one second after the fixed now, so the initial preparation is still within
        // it.
        val expiry = source().copy(validUntil = Instant.parse("2026-10-12T00:00:01Z"))
        val initial = context(sources = listOf(expiry))
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), initial, plan())
        assertTrue(prepared.permitsGeneration)

        // Expired authority, a new source version and a newly conflicting source.
        val changed =
            listOf(
                initial.copy(generatedAtUtc = expiry.validUntil!!),
                context(sources = listOf(expiry.copy(sourceVersion = "2"))),
                context(sources = listOf(expiry, source().copy(id = "cash-2", value = "9000"))),
            )

        // Each changed context must be reported on replay; the first sets generation time exactly
        // at validUntil.
        changed.forEach { current ->
            assertTrue(
                ExecutiveDecisionIntelligence
                    .sourceIssues(prepared, item(), current)
                    .any { it.code == "DECISION_SOURCES_CHANGED" },
            )
        }
    }

    /**
     * Replay recomputes calculations from current sources, so a record with a matching hash but an
     * altered result is still caught.
     */
    @Test
    fun a_rehashed_forged_preparation_still_has_to_reproduce_from_real_sources() {
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val execution = prepared.calculations.single()
        val calculation = execution.calculation!!
        // The altered stated result differs from what the sources give.
        val forgedCalculation = calculation.copy(statedResult = "999999.00")
        val result = execution.result!!
        // Rehashing makes the hash match the altered content, so only recomputation can find the
        // change.
        val forged =
            rehash(
                prepared.copy(
                    calculations =
                        listOf(
                            execution.copy(
                                calculation = forgedCalculation,
                                result = result.copy(statedResult = "999999.00", deterministicResult = "999999.00"),
                            ),
                        ),
                ),
            )

        // The issue names reproduction failure, not hash failure.
        assertTrue(
            ExecutiveDecisionIntelligence
                .sourceIssues(forged, item(), context())
                .any { it.code == "DECISION_PREPARATION_NOT_REPRODUCIBLE" },
        )
        // Changing the question without rehashing breaks the hash, which is reported as an
        // integrity failure.
        assertTrue(
            ExecutiveDecisionIntelligence
                .sourceIssues(prepared.copy(question = "Another question"), item(), context())
                .any { it.code == "DECISION_PREPARATION_INTEGRITY_FAILED" },
        )
    }

    /**
     * A candidate that drops, alters or bypasses a planned calculation must not be delivered.
     */
    @Test
    fun output_changes_or_omissions_cannot_bypass_planned_deterministic_calculations() {
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        val original = candidate(prepared)
        // Variants: no calculations, a different stated result, a different formula, and claims
        // replaced by a single unknown claim.
        val variants =
            listOf(
                original.copy(calculations = emptyList()),
                original.copy(calculations = original.calculations.map { it.copy(statedResult = "1001.00") }),
                original.copy(calculations = original.calculations.map { it.copy(formula = "cash*100") }),
                original.copy(
                    claims =
                        listOf(
                            RecommendationClaimDto(
                                "unknown",
                                RecommendationClaimClassification.UNKNOWN,
                                "The calculation is omitted",
                                decisionCritical = false,
                            ),
                        ),
                ),
            )

        // Each variant is validated and then reviewed against the unchanged preparation.
        variants.forEach { changed ->
            val receipt = ExecutiveRecommendationValidator().validate(changed, "synthetic", context())
            val reviewed = ExecutiveDecisionIntelligence.review(prepared, item(), context(), changed, receipt, now)

            assertFalse(reviewed.validation.permitsDelivery)
            // Any issue whose code starts with DECISION_CALCULATION counts, since each variant
            // breaks the calculation in a different way.
            assertTrue(reviewed.validation.issues.any { it.code.startsWith("DECISION_CALCULATION") })
        }
    }


    /**
     * A plan's assumption claim must survive into output, and a plan cannot mark the output as
     * already reviewed.
     */
    @Test
    fun `assumptions cannot be promoted and human output review cannot be supplied by a plan`() {
        // A non-critical assumption claim placed in the plan.
        val assumption = RecommendationClaimDto(
            "assumption",
            RecommendationClaimClassification.ASSUMPTION,
            "Future costs may be different",
            decisionCritical = false,
        )
        val prepared = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(),
            plan().copy(claims = listOf(assumption)),
        )
        // An assumption in the plan does not block generation.
        assertTrue(prepared.permitsGeneration)
        val original = candidate(prepared)
        val receipt = ExecutiveRecommendationValidator().validate(original, "synthetic", context())
        // The candidate omits the assumption claim.
        val reviewed = ExecutiveDecisionIntelligence.review(prepared, item(), context(), original, receipt, now)

        // Review reports the assumption that the output left out.
        assertTrue(reviewed.validation.issues.any { it.code == "DECISION_ASSUMPTIONS_NOT_PRESERVED" })
        // Output review stays required whatever the plan contains.
        assertTrue(reviewed.validation.issues.any { it.code == "DECISION_OUTPUT_REVIEW_REQUIRED" })

        // The same claim reclassified as a verified fact in the plan must block generation.
        val promoted = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(),
            plan().copy(claims = listOf(assumption.copy(classification = RecommendationClaimClassification.VERIFIED_FACT))),
        )
        assertFalse(promoted.permitsGeneration)
    }

    /**
     * Fresh input over a limit throws, while a stored record over a limit is reported as an issue
     * on replay.
     */
    @Test
    fun `contract limits are explicit not truncated or silently accepted`() {
        // 257 evidence ids are expected to throw instead of being cut short.
        assertFailsWith<IllegalArgumentException> {
            ExecutiveDecisionIntelligence.prepare(
                item(),
                context(),
                plan().copy(evidenceIds = List(257) { "source-$it" }),
            )
        }
        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(), plan())
        // A stored record with 33 known unknowns is reported as unbounded rather than throwing.
        assertTrue(
            ExecutiveDecisionIntelligence.sourceIssues(
                prepared.copy(
                    plan = plan().copy(knownUnknowns = List(33) { "Unknown $it" }),
                ),
                item(),
                context(),
            ).any { it.code == "DECISION_PREPARATION_UNBOUNDED" },
        )
        // A statement of 8,193 characters is expected to throw during preparation.
        assertFailsWith<IllegalArgumentException> {
            ExecutiveDecisionIntelligence.prepare(item(), context(sources = listOf(source().copy(statement = "x".repeat(8_193)))), plan())
        }
        // A stored source with 257 contradicted ids is reported as unbounded on replay.
        assertTrue(
            ExecutiveDecisionIntelligence.sourceIssues(
                prepared.copy(evidence = listOf(source().copy(contradictedIds = List(257) { "source-$it" }))),
                item(),
                context(),
            ).any { it.code == "DECISION_PREPARATION_UNBOUNDED" },
        )
    }

    /**
     * Lineage fields over their limits, or with an unsupported schema version, are rejected in
     * both paths.
     */
    @Test
    fun `source lineage versions bounds and line numbers are explicit not truncated`() {
        // A lineage with in-range values that preparation accepts.
        val supported = RecommendationSourceLineageDto(
            contentReference = "synthetic-reference",
            sourceReference = "synthetic-locator",
            reportingPeriod = "2026-09",
            lineNumber = 13,
        )
        // Variants: an unsupported schema version, references of 513 characters, a period of 129
        // characters, and a line number of zero or below.
        val invalid = listOf(
            supported.copy(schemaVersion = "executive-source-lineage-v99"),
            supported.copy(contentReference = "x".repeat(513)),
            supported.copy(sourceReference = "x".repeat(513)),
            supported.copy(reportingPeriod = "x".repeat(129)),
            supported.copy(lineNumber = 0),
            supported.copy(lineNumber = -1),
        )

        val prepared = ExecutiveDecisionIntelligence.prepare(item(), context(sources = listOf(source().copy(sourceLineage = supported))), plan())
        assertTrue(prepared.permitsGeneration)
        // Each variant must throw in preparation and be reported as unbounded on replay.
        invalid.forEach { lineage ->
            assertFailsWith<IllegalArgumentException> {
                ExecutiveDecisionIntelligence.prepare(
                    item(),
                    context(sources = listOf(source().copy(sourceLineage = lineage))),
                    plan(),
                )
            }
            assertTrue(
                ExecutiveDecisionIntelligence.sourceIssues(
                    prepared.copy(evidence = listOf(source().copy(sourceLineage = lineage))),
                    item(),
                    context(),
                ).any { it.code == "DECISION_PREPARATION_UNBOUNDED" },
            )
        }
    }

    /**
     * A source citation grants neither factual status nor access to another scope.
     */
    @Test
    fun `a source citation cannot promote an assumption or retrieve a foreign source`() {
        val citation = RecommendationSourceLineageDto("synthetic:claims-founder-approval", "synthetic-source", "2026-09", 13)
        // The selected source is classed as an assumption and carries a citation.
        val assumed = context(
            sources = listOf(
                source().copy(
                    classification = RecommendationClaimClassification.ASSUMPTION,
                    sourceLineage = citation,
                ),
            ),
        )
        val result = ExecutiveDecisionIntelligence.prepare(item(), assumed, plan())
        assertFalse(result.permitsGeneration)
        // The assumption cannot feed the calculation, whatever the citation says.
        assertTrue(result.issues.any { it.code == "UNSUPPORTED_CALCULATION_INPUT" })

        // The same citation on a source from another tenant and company.
        val foreign = ExecutiveDecisionIntelligence.prepare(
            item(),
            context(sources = listOf(source().copy(tenantId = "other", companyId = "other", sourceLineage = citation))),
            plan(),
        )
        assertFalse(foreign.permitsGeneration)
        // The out-of-scope source is treated as not retrieved.
        assertTrue(foreign.issues.any { it.code == "DECISION_SOURCES_NOT_RETRIEVED" })
    }
}
