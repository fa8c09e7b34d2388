/*
 * Runs a host certification as a sequence of named checks. Each check is appended as a PASS or
 * FAIL scenario to a per-call Run. The Run then becomes one serialisable result whose status is
 * PASS only when no check failed, and neither the outbound record delta nor the unauthorised
 * mutation count is above zero. The checks reach the host only through the injected services,
 * repositories and probe functions. Callers run prepare first, then pass its result, with fresh
 * proof metadata from the new container, to verifyAfterRestart, which reads the objective ids that
 * prepare returned.
 */
package app.host.executive

import app.host.persistence.CompanyCoordinationRepository
import app.host.persistence.ExecutiveRepository
import app.shared.domain.WorkItemStatus
import kotlinx.serialization.Serializable

/** Who and what is being certified: the built image, the running container and its host checks. */
@Serializable
data class ExecutiveRuntimeProofMetadata(
    val version: String,
    val image: String,
    val imageDigest: String,
    val commitHash: String,
    val dataPlaneId: String,
    val generation: Long,
    val containerIdentity: String,
    val hostHealthStatus: String,
    val hostReadinessStatus: String,
    val approvedSkillCatalogue: List<String>,
)

/** What the observed company's system answered when asked for its current context. */
data class CompanyContextEvidence(
    val commandResponsive: Boolean,
    val snapshotId: String,
    val observationSequence: String,
    val collectedAt: String,
    val policyWindowExpiresAt: String,
    val policyWindowActive: Boolean,
    val authorityContext: String,
    val mutableAuthorityPresent: Boolean,
    val receiptId: String,
    val cycleSucceeded: Boolean,
)

/** How the host resolves executive models: the resolved model and the providers it may use. */
data class ExecutiveModelConfigurationEvidence(
    val modelResolutionResult: String?,
    val configuredCredentialProviders: List<String>,
    val availableAuthorisedLocatorProviders: List<String>,
)

/** One live completion against the model an executive would use. */
data class ExecutiveModelProbeResult(
    val outcome: String,
    val requestedModelId: String,
    val resolvedModelId: String?,
    val provider: String?,
    val local: Boolean,
    val metadataFingerprint: String?,
    val completionLength: Int,
    val elapsedMillis: Long,
)

/**
 * One named check. Run.record sets status to PASS when error is null and to FAIL otherwise.
 * details holds values the check observed, such as ids or counts.
 */
@Serializable
data class ExecutiveRuntimeCertificationScenario(
    val scenario: String,
    val status: String,
    val error: String? = null,
    val details: Map<String, String> = emptyMap(),
)

/** How external I/O and mutations were measured, and how many unexpected ones were found. */
@Serializable
data class ExecutiveRuntimeCertificationSafety(
    val unexpectedExternalIo: Int,
    val unauthorisedMutations: Int,
    val externalIoMeasurement: String = "DURABLE_OUTBOUND_CHANNEL_RECORD_DELTA",
    val mutationMeasurement: String = "CERTIFICATION_TENANT_ISOLATION_AND_AUTHORISED_SCOPE_ASSERTIONS",
)

/**
 * routingErrors and modelErrors count failed checks of those kinds, but status is decided by
 * blockers alone. blockers already hold every failed scenario plus any safety count above zero.
 */
@Serializable
data class ExecutiveRuntimeCertificationResult(
    val status: String,
    val proof: ExecutiveRuntimeProofMetadata,
    val blockers: List<String>,
    val routingErrors: Int,
    val modelErrors: Int,
    val safety: ExecutiveRuntimeCertificationSafety,
    val scenarios: List<ExecutiveRuntimeCertificationScenario>,
    val objectiveIds: List<String>,
)

/**
 * Certifies a running host's executive runtime in two steps around a container restart. [prepare]
 * checks the host's health and readiness first (a failing host gets no side effect at all), then
 * bootstraps the canonical team, opens coordination, proves routing, and executes one
 * single-executive and one COLTER-coordinated objective in a certification tenant.
 * [verifyAfterRestart] then proves, in the new container, that those objectives and their outputs
 * survived, without running any model or creating anything. Outbound I/O is measured as the delta
 * of durable outbound channel records ([outboundReceiptCount]); the certification may cause none.
 */
class ExecutiveRuntimeCertificationService(
    private val bootstrapper: CanonicalExecutiveRuntimeBootstrapper,
    private val coordinationService: CompanyCoordinationService,
    private val operatingService: ColterOperatingService,
    private val executiveService: ExecutiveService,
    private val executiveRepository: ExecutiveRepository,
    private val coordinationRepository: CompanyCoordinationRepository,
    private val executiveObjectiveExecutionService: ExecutiveObjectiveExecutionService,
    private val companyContextProbe: (tenantId: String, proof: ExecutiveRuntimeProofMetadata) -> CompanyContextEvidence,
    private val modelConfigurationProbe: () -> ExecutiveModelConfigurationEvidence,
    private val modelProbe: (requestedModelId: String, prompt: String) -> ExecutiveModelProbeResult,
    private val outboundReceiptCount: () -> Int,
) {
    // Mutable accumulator for one prepare or verifyAfterRestart call. A new one is made for each
    // call, so nothing carries between calls except what the caller passes back in.
    private class Run(val proof: ExecutiveRuntimeProofMetadata) {
        val scenarios = mutableListOf<ExecutiveRuntimeCertificationScenario>()
        val blockers = mutableListOf<String>()
        var routingErrors = 0
        var modelErrors = 0
        var unauthorisedMutations = 0

        /**
         * Every check goes through here. A non-null error both marks the scenario FAIL and adds a
         * blocker prefixed with the scenario name. For example, health "DOWN" gives the blocker
         * "HOST_HEALTH: host health did not pass: DOWN".
         */
        fun record(scenario: String, details: Map<String, String> = emptyMap(), error: String?) {
            scenarios += ExecutiveRuntimeCertificationScenario(scenario, if (error == null) PASS else FAIL, error, details)
            error?.let { blockers += "$scenario: $it" }
        }

        /**
         * Safety findings join the blockers only when above zero, so a run with no failed
         * scenario, externalIo 0 and no mutations ends at PASS. scenarios is copied, so the result
         * does not change if the Run records more later.
         */
        fun result(externalIo: Int, objectiveIds: List<String>): ExecutiveRuntimeCertificationResult {
            val all = blockers + listOfNotNull(
                "unexpected external I/O: $externalIo".takeIf { externalIo > 0 },
                "unauthorised mutations: $unauthorisedMutations".takeIf { unauthorisedMutations > 0 },
            )
            return ExecutiveRuntimeCertificationResult(
                if (all.isEmpty()) PASS else FAIL, proof, all, routingErrors, modelErrors,
                ExecutiveRuntimeCertificationSafety(externalIo, unauthorisedMutations), scenarios.toList(), objectiveIds,
            )
        }
    }

    // Host and metadata checks both run before the early return, so all their failures are
    // reported together. The early return passes zero external I/O because no baseline has been
    // taken and nothing else has run.
    fun prepare(proof: ExecutiveRuntimeProofMetadata, includeLiveModelProbe: Boolean): ExecutiveRuntimeCertificationResult {
        val run = Run(proof)
        hostChecks(run)
        checkProofMetadata(run)
        if (run.blockers.isNotEmpty()) return run.result(0, emptyList())
        // The baseline is taken only after the gating checks, so the delta covers the
        // certification's own work.
        val outboundBefore = outboundReceiptCount()

        // The block yields an error string or null. fold turns any exception from bootstrap,
        // readiness or the gates into "bootstrap failed: message".
        val error = runCatching {
            bootstrapper.bootstrap()
            val readiness = bootstrapper.ensureCoordinationReady()
            // The label combines generation and container identity, so each certified container
            // gets its own gate run label.
            val gates = coordinationService.runStartupGates(discoveredManifests(), "certification-${proof.generation}-${proof.containerIdentity}")
            // Empty when no executive is blocked; otherwise it holds "id=status" pairs joined by
            // ", ".
            val blocked = readiness.blockedStatuses.entries.joinToString { "${it.key}=${it.value}" }
            when {
                // Blocked executives are reported before gate failures; only the first failing
                // condition becomes the error.
                blocked.isNotEmpty() -> "executives not coordination-ready: $blocked"
                !gates.readyToCoordinate -> "coordination gates failed: ${gates.blockers.joinToString("; ")}"
                else -> null
            }
        }.fold({ it }, { "bootstrap failed: ${it.message}" })
        // With nine registry definitions the executives detail is "9". It is recorded whether or
        // not bootstrap succeeded.
        run.record("EXECUTIVE_BOOTSTRAP", mapOf("executives" to CanonicalExecutiveRuntimeRegistry.definitions.size.toString()), error)
        // A failed bootstrap ends the run before the context, model, routing and execution checks.
        // The outbound delta is still reported, because the bootstrap steps have already run.
        if (error != null) return run.result(outboundReceiptCount() - outboundBefore, emptyList())

        // From here on, failures are recorded and become blockers but do not stop the later
        // checks.
        companyContext(run)
        modelChecks(run, includeLiveModelProbe)
        ROUTING.forEach { (scenario, text, expectedLead) -> routing(run, scenario, text, expectedLead) }
        // The single objective runs before the coordinated one. An objective that was never
        // created yields null and is dropped, so the list holds zero, one or two ids.
        val objectiveIds = listOfNotNull(
            execution(run, "SINGLE_EXECUTIVE_EXECUTION", "single", SINGLE_OBJECTIVE, emptyList()),
            execution(run, "COLTER_COORDINATED_EXECUTION", "coordinated", COORDINATED_OBJECTIVE, listOf("colter")),
        )
        return run.result(outboundReceiptCount() - outboundBefore, objectiveIds)
    }

    // Must be given the result of a prepare run on the previous container; it submits and executes
    // nothing.
    fun verifyAfterRestart(
        prepare: ExecutiveRuntimeCertificationResult,
        proof: ExecutiveRuntimeProofMetadata,
        includeLiveModelProbe: Boolean,
    ): ExecutiveRuntimeCertificationResult {
        val run = Run(proof)
        // A failed prepare is a blocker from the start. The early return below then skips all
        // continuity checks, while the host and metadata scenarios are still recorded.
        if (prepare.status != PASS) run.blockers += "prepare did not pass"
        hostChecks(run)
        checkProofMetadata(run)
        // prepare's objective ids are passed through unchanged on every return path.
        if (run.blockers.isNotEmpty()) return run.result(0, prepare.objectiveIds)
        val outboundBefore = outboundReceiptCount()

        // Model checks run in the new container before the continuity check, and their failures do
        // not stop it.
        modelChecks(run, includeLiveModelProbe)
        val before = prepare.proof
        var recovered = 0
        val error = runCatching {
            when {
                // The three conditions are checked in order, and the first that holds is the
                // error. An unchanged container identity is taken to mean no restart happened.
                proof.containerIdentity == before.containerIdentity -> "the container was not restarted (same identity ${proof.containerIdentity})"
                proof.imageDigest != before.imageDigest || proof.commitHash != before.commitHash -> "the image changed across the restart"
                // With no ids from prepare there is nothing to prove survived, so an empty list
                // fails instead of passing.
                prepare.objectiveIds.isEmpty() -> "prepare created no objectives"
                else -> {
                    // Every canonical executive must still have an instance, and its charter must
                    // load. checkNotNull, or any exception from loadCharter, throws, and fold
                    // turns that into "restart continuity check failed: message".
                    CanonicalExecutiveRuntimeRegistry.definitions.forEach { definition ->
                        val manifest = definition.manifest
                        checkNotNull(executiveRepository.loadInstance(manifest.id)) { "${manifest.id} is no longer registered" }
                        executiveService.loadCharter(manifest.id, manifest.charterRef)
                    }
                    // Stops at the first objective with a problem, so later objectives are not
                    // examined. recovered then counts only items of the objectives checked up to
                    // that point.
                    prepare.objectiveIds.firstNotNullOfOrNull { objectiveId ->
                        if (coordinationRepository.loadObjective(objectiveId) == null) return@firstNotNullOfOrNull "objective $objectiveId was lost"
                        val items = executiveRepository.listWorkItemsForObjective(objectiveId)
                        // A work item counts as lost when it is not COMPLETED or has no output
                        // readable in the certification tenant.
                        val lost = items.filter {
                            it.status != WorkItemStatus.COMPLETED ||
                                executiveRepository.loadExecutiveOutputForWorkItemForTenant(it.id, TENANT) == null
                        }
                        // For example, two objectives each with three completed items that all
                        // have outputs give recovered 6.
                        recovered += items.size - lost.size
                        // An objective with no work items also fails, with an empty list of lost
                        // ids.
                        if (items.isEmpty() || lost.isNotEmpty()) "objective $objectiveId lost executed work: ${lost.joinToString { it.id.value }}" else null
                    }
                }
            }
        }.fold({ it }, { "restart continuity check failed: ${it.message}" })
        // The recovered count is recorded even when the check failed.
        run.record("RESTART_CONTINUITY", mapOf("executedWorkItemsRecovered" to recovered.toString()), error)
        return run.result(outboundReceiptCount() - outboundBefore, prepare.objectiveIds)
    }

    // Both statuses are compared with the exact string PASS, and both scenarios are recorded even
    // when the first fails.
    private fun hostChecks(run: Run) {
        val health = run.proof.hostHealthStatus
        run.record("HOST_HEALTH", error = if (health == PASS) null else "host health did not pass: $health")
        val readiness = run.proof.hostReadinessStatus
        run.record("HOST_READINESS", error = if (readiness == PASS) null else "host readiness did not pass: $readiness")
    }

    // Regex.matches needs the whole string to match. A digest must therefore be exactly "sha256:"
    // plus 64 lowercase hex digits, and a commit exactly 40 lowercase hex digits; uppercase hex
    // fails.
    private fun checkProofMetadata(run: Run) {
        val proof = run.proof
        val problems = listOfNotNull(
            "image digest is not a sha256 digest".takeUnless { DIGEST.matches(proof.imageDigest) },
            "commit hash is not a full commit hash".takeUnless { COMMIT.matches(proof.commitHash) },
            "container identity is missing".takeIf { proof.containerIdentity.isBlank() },
            "skill catalogue names an unknown executive".takeIf {
                // The executive id is the text before the first ':', or the whole entry when it
                // has no colon. For example, "axiom:review" is looked up as "axiom".
                proof.approvedSkillCatalogue.any { CanonicalExecutiveRuntimeRegistry.definition(it.substringBefore(':')) == null }
            },
        )
        // All problems go into one scenario, joined by "; ". An empty list becomes a null error,
        // and the scenario passes.
        run.record("PROOF_METADATA", mapOf("image" to proof.image, "dataPlaneId" to proof.dataPlaneId), problems.joinToString("; ").ifEmpty { null })
    }

    // A thrown probe becomes a null context, and its exception message is reported.
    private fun companyContext(run: Run) {
        val evidence = runCatching { companyContextProbe(TENANT, run.proof) }
        val context = evidence.getOrNull()
        // The conditions are checked in order, and only the first failing one is the error.
        val error = when {
            context == null -> "company context probe failed: ${evidence.exceptionOrNull()?.message}"
            !context.commandResponsive -> "company system did not answer"
            !context.cycleSucceeded -> "company observation cycle did not succeed"
            !context.policyWindowActive -> "policy window expired at ${context.policyWindowExpiresAt}"
            // Blank ids fail, not only empty ones.
            context.snapshotId.isBlank() || context.receiptId.isBlank() -> "company context has no snapshot or receipt"
            else -> null
        }
        // Details are recorded whenever the probe returned, even if one of the checks above
        // failed.
        val details = context?.let {
            mapOf("snapshotId" to it.snapshotId, "receiptId" to it.receiptId, "authorityContext" to it.authorityContext)
        } ?: emptyMap()
        run.record("COMPANY_CONTEXT", details, error)
    }

    // Each of the two checks adds at most one to modelErrors, so one call adds 0, 1 or 2.
    private fun modelChecks(run: Run, includeLiveModelProbe: Boolean) {
        val configuration = runCatching(modelConfigurationProbe)
        val config = configuration.getOrNull()
        // The first failing condition wins: a thrown probe, then a null or blank resolved model,
        // then an empty list of available authorised providers.
        val configError = when {
            config == null -> "model configuration probe failed: ${configuration.exceptionOrNull()?.message}"
            config.modelResolutionResult.isNullOrBlank() -> "no executive model resolves"
            config.availableAuthorisedLocatorProviders.isEmpty() -> "no authorised model provider is available"
            else -> null
        }
        if (configError != null) run.modelErrors++
        run.record("MODEL_CONFIGURATION", config?.let { mapOf("resolvedModel" to it.modelResolutionResult.orEmpty()) } ?: emptyMap(), configError)
        // Without the live probe only the configuration is certified, and no completion is
        // requested.
        if (!includeLiveModelProbe) return
        // The probe asks for the default model in the colter definition's model policy; !!
        // requires that id to be in the registry.
        val requested = CanonicalExecutiveRuntimeRegistry.definition("colter")!!.manifest.modelPolicy.defaultModel
        val probe = runCatching { modelProbe(requested, "Reply with one short sentence confirming you are available.") }
        val result = probe.getOrNull()
        val probeError = when {
            result == null -> "model probe failed: ${probe.exceptionOrNull()?.message}"
            // The outcome must be exactly PASS, and a PASS with completionLength 0 still fails.
            result.outcome != PASS -> "model probe answered ${result.outcome}"
            result.completionLength <= 0 -> "model probe returned no completion"
            else -> null
        }
        if (probeError != null) run.modelErrors++
        run.record("LIVE_MODEL_PROBE", result?.let { mapOf("resolvedModelId" to it.resolvedModelId.orEmpty(), "provider" to it.provider.orEmpty()) } ?: emptyMap(), probeError)
    }

    /** Classifies and selects only: routing proofs store nothing. */
    private fun routing(run: Run, scenario: String, text: String, expectedLead: String) {
        // The lead and every contributor go through requireRoutingAllowed before the lead is
        // compared. A refused contributor therefore fails the scenario with "routing failed" even
        // when the lead is right.
        val error = runCatching {
            val selection = operatingService.select(operatingService.classify(text))
            (listOf(selection.lead) + selection.contributors).forEach(operatingService::requireRoutingAllowed)
            when {
                selection.lead != expectedLead -> "routed to ${selection.lead}, expected $expectedLead"
                // A correct lead still fails when executiveRepository has no instance for it.
                executiveRepository.loadInstance(selection.lead) == null -> "lead ${selection.lead} is not registered"
                else -> null
            }
        }.fold({ it }, { "routing failed: ${it.message}" })
        // Adds one routingErrors per failed scenario, so at most one per ROUTING entry.
        if (error != null) run.routingErrors++
        run.record(scenario, mapOf("expectedLead" to expectedLead), error)
    }

    /**
     * Submits and executes one objective in the certification tenant, then asserts that every work
     * item stayed in that tenant and in the plan's executives, and that no other tenant can read
     * its outputs. Returns the objective id, or null when it could not be created.
     */
    private fun execution(run: Run, scenario: String, key: String, objective: Pair<String, String>, preferred: List<String>): String? {
        // Set inside the block as soon as submitObjective returns, so the id is still returned
        // when execute or the checks after it throw.
        var objectiveId: String? = null
        val details = linkedMapOf<String, String>()
        val error = runCatching {
            // The fifth argument joins version, generation, container identity and key, so the
            // single and coordinated submissions of one run differ.
            val plan = operatingService.submitObjective(
                objective.first, objective.second, TENANT, OPERATOR,
                "${run.proof.version}:${run.proof.generation}:${run.proof.containerIdentity}:$key", preferred,
            )
            objectiveId = plan.objectiveId
            // Executes with the lead and contributors that submitObjective chose, in the
            // certification tenant.
            val result = executiveObjectiveExecutionService.execute(plan.objectiveId, plan.selection.lead, plan.selection.contributors.toSet(), TENANT, OPERATOR)
            details["executives"] = result.outputs.joinToString(",") { it.executiveId }
            val allowed = (listOf(plan.selection.lead) + plan.selection.contributors).toSet()
            val items = executiveRepository.listWorkItemsForObjective(plan.objectiveId)
            // Each work item adds at most one, whether it lies outside the tenant, outside the
            // lead and contributors, or has an output readable from FOREIGN_TENANT. These counts
            // are not part of this scenario's error; they become a blocker in Run.result.
            run.unauthorisedMutations += items.count { item ->
                item.tenantId != TENANT || item.executiveId !in allowed ||
                    executiveRepository.loadExecutiveOutputForWorkItemForTenant(item.id, FOREIGN_TENANT) != null
            }
            // Same completion test as the restart continuity check: status COMPLETED and an output
            // readable in TENANT.
            val unfinished = items.filter {
                it.status != WorkItemStatus.COMPLETED || executiveRepository.loadExecutiveOutputForWorkItemForTenant(it.id, TENANT) == null
            }
            if (unfinished.isEmpty()) null else "work not completed: ${unfinished.joinToString { "${it.executiveId}=${it.status}" }}"
        }.fold({ it }, { "execution failed: ${it.message}" })
        // details keeps the executives list if it was filled before a failure.
        run.record(scenario, details, error)
        return objectiveId
    }

    // Builds one DiscoveredManifest per registry definition, each with the source label
    // canonical-runtime-registry.
    private fun discoveredManifests() = CanonicalExecutiveRuntimeRegistry.definitions.map {
        CanonicalAuthorityGate.DiscoveredManifest(it.manifest.id, it.manifest.name, it.manifest.title, it.manifest.department, "canonical-runtime-registry")
    }

    private companion object {
        const val PASS = "PASS"
        const val FAIL = "FAIL"
        const val TENANT = "runtime-certification"
        /**
         * Used only for reads, to check that certification outputs cannot be loaded outside
         * TENANT.
         */
        const val FOREIGN_TENANT = "runtime-certification-foreign"
        const val OPERATOR = "runtime-certification-operator"
        /**
         * "sha256:" followed by 64 lowercase hex digits.
         */
        val DIGEST = Regex("sha256:[0-9a-f]{64}")
        /**
         * Exactly 40 lowercase hex digits.
         */
        val COMMIT = Regex("[0-9a-f]{40}")

        /** Objective text, and the lead its words must route to. */
        val ROUTING = listOf(
            Triple("ENGINEERING_ROUTING", "Refactor the Kotlin build architecture", "axiom"),
            Triple("FINANCE_ROUTING", "Forecast the cash runway against the budget", "calder"),
            Triple("COMMERCIAL_ROUTING", "Qualify the sales opportunity and its pricing", "rhys"),
            Triple("SECURITY_ROUTING", "Audit tenant isolation against the threat model", "soren"),
            Triple("COLTER_COORDINATION", "Ask the whole executive team to review company priorities", "colter"),
        )
        /**
         * Title and description, passed as the first two arguments of submitObjective with no
         * preferred executive.
         */
        val SINGLE_OBJECTIVE = "Qualify a sales opportunity" to "Qualify the supplied sales opportunity and its pricing evidence"
        /**
         * Submitted with colter as the only preferred executive.
         */
        val COORDINATED_OBJECTIVE = "Direct the company priorities" to
            "Direct the company priorities for the governed operating review, with RHYS qualifying the commercial opportunity"
    }
}
