package app.host.readiness

import app.shared.domain.ConditionState
import app.shared.domain.ConditionState.BLOCKED
import app.shared.domain.ConditionState.NOT_STARTED
import app.shared.domain.ConditionState.RUNTIME_PROVEN
import app.shared.domain.ConditionState.SOURCE_PRESENT
import app.shared.domain.ConditionState.TEST_PROVEN
import app.shared.domain.DomainReadinessEvidence
import app.shared.domain.EvidenceClass
import app.shared.domain.SystemDomainReadiness
import app.shared.domain.SystemOperationalReadinessMatrix
import app.shared.domain.SystemReadinessDomain
import app.shared.domain.SystemReadinessDomain.*
import java.io.File

/**
 * Rates every [SystemReadinessDomain] in the three readiness classes from evidence on disk and
 * from the operator's signals, so that a running system is never reported as deployed, nor
 * test-mode or shadow evidence as commercial proof.
 */
object SystemOperationalReadinessEvaluator {

    /**
     * What the evaluation looks at: [proofDir] holds the runtime proof (its `evidence/` logs and
     * `runtime-proof.db`), [shadowProofDir] the shadow-outreach proof; the flags are the latest
     * regression results, the cloud account's presence and the external commercial freeze.
     */
    data class ReadinessInputs(
        val proofDir: File,
        val shadowProofDir: File,
        val fullRegressionPassing: Boolean,
        val securityRegressionPassing: Boolean,
        val cloudAccountAvailable: Boolean,
        val freezeActive: Boolean,
        val cloudProvider: String,
    )

    /** Every state must reach runtime proof to count as met. */
    private val REQUIRED = RUNTIME_PROVEN

    /**
     * One row per domain, in the enum's declaration order.
     */
    fun evaluate(inputs: ReadinessInputs): SystemOperationalReadinessMatrix =
        SystemOperationalReadinessMatrix(SystemReadinessDomain.entries.map { domain ->
            SystemDomainReadiness(
                domain = domain,
                systemOperational = systemOperational(domain, inputs),
                productionInfrastructure = productionInfrastructure(domain, inputs),
                externalCommercialProof = externalCommercialProof(domain, inputs),
            )
        })

    /** Audit and kill switches act inside the process itself, so no deployment or customer adds to them. */
    private fun processLocal(domain: SystemReadinessDomain) = domain == AUDIT || domain == KILL_SWITCHES

    /** Runtime-proof artefacts per domain; a domain is runtime-proven only while all of its artefacts exist. */
    private fun artefacts(domain: SystemReadinessDomain, inputs: ReadinessInputs): List<File>? {
        // A name maps to a fixed file, e.g. "phase1" to evidence/phase1-evidence.log under
        // proofDir.
        fun log(name: String) = File(inputs.proofDir, "evidence/$name-evidence.log")
        return when (domain) {
            CORE_RUNTIME -> listOf(log("phase1"))
            // Persistence also needs the proof database, not just its log.
            PERSISTENCE -> listOf(log("phase2"), File(inputs.proofDir, "runtime-proof.db"))
            CRASH_RECOVERY -> listOf(log("crash-recover"))
            RESTART_RECOVERY -> listOf(log("p44d-restart"))
            DELIVERY -> listOf(log("p44c-runtime"))
            // Channels and secrets are proven by the same log.
            CHANNELS, SECRETS -> listOf(log("p44d-channel-proof"))
            EXECUTIVE_REPORTING -> listOf(log("p44a-r-report"))
            // Outreach is proven only by shadow runs, so its database is read from shadowProofDir.
            OUTREACH -> listOf(
                log("p44b-shadow-intent"),
                log("p44b-shadow-simulation"),
                File(inputs.shadowProofDir, "runtime-proof.db"),
            )
            else -> null
        }
    }

    private fun systemOperational(domain: SystemReadinessDomain, inputs: ReadinessInputs): DomainReadinessEvidence {
        // Checked before artefacts, so audit and kill switches never depend on files on disk.
        if (processLocal(domain)) return entry(RUNTIME_PROVEN, "process-local")
        artefacts(domain, inputs)?.let { files ->
            val missing = files.filterNot { it.isFile }
            val ref = files.joinToString(",") { it.path }
            // Any missing file drops the domain to SOURCE_PRESENT. The ref lists every path, while
            // the blocker names only the missing files.
            return if (missing.isEmpty()) entry(RUNTIME_PROVEN, ref)
            else entry(SOURCE_PRESENT, ref, "missing evidence: " + missing.joinToString(",") { it.name })
        }
        return when (domain) {
            // Test-mode payments prove the code path, never a real charge.
            PAYMENT -> entry(TEST_PROVEN, "test-mode-payment")
            // Never rated higher here, whatever the files or flags say.
            PRODUCTION_INFRASTRUCTURE -> entry(SOURCE_PRESENT, "source", "no production deployment evidence")
            SECURITY -> regression(inputs.securityRegressionPassing, "security-regression")
            else -> regression(inputs.fullRegressionPassing, "full-regression")
        }
    }

    /** A passing regression suite lifts a tested domain to the runtime gate. */
    private fun regression(passing: Boolean, ref: String) =
        if (passing) entry(RUNTIME_PROVEN, ref) else entry(TEST_PROVEN, ref, "$ref not passing")

    private fun productionInfrastructure(domain: SystemReadinessDomain, inputs: ReadinessInputs): DomainReadinessEvidence {
        // Upper-cased for ref and blocker text only.
        val provider = inputs.cloudProvider.uppercase()
        return when {
            processLocal(domain) -> entry(RUNTIME_PROVEN, "process-local")
            // Even with an account, a domain that is not process-local stays at NOT_STARTED here.
            !inputs.cloudAccountAvailable -> entry(BLOCKED, "cloud:$provider", "$provider cloud account unavailable")
            else -> entry(NOT_STARTED, "cloud:$provider", "no production deployment evidence on $provider")
        }
    }

    private fun externalCommercialProof(domain: SystemReadinessDomain, inputs: ReadinessInputs): DomainReadinessEvidence =
        when {
            processLocal(domain) -> entry(RUNTIME_PROVEN, "process-local")
            // The freeze blocks only OUTREACH. Other domains stay NOT_STARTED whether or not it is
            // active.
            domain == OUTREACH && inputs.freezeActive -> entry(BLOCKED, "", "external commercial freeze active")
            domain == PAYMENT -> entry(NOT_STARTED, "", "CP02: only test-mode payment evidence, no real customer payment")
            else -> entry(NOT_STARTED, "", "no real customer provisioned")
        }

    /**
     * The evidence class follows from the status alone: SOURCE_PRESENT, BLOCKED and NOT_STARTED
     * all get EVIDENCE_NONE. Every entry requires RUNTIME_PROVEN.
     */
    private fun entry(status: ConditionState, ref: String, blocker: String = "") = DomainReadinessEvidence(
        status = status,
        evidenceClass = when (status) {
            RUNTIME_PROVEN -> EvidenceClass.EVIDENCE_CONTROLLED_RUNTIME
            TEST_PROVEN -> EvidenceClass.EVIDENCE_TEST
            else -> EvidenceClass.EVIDENCE_NONE
        },
        evidenceRef = ref,
        blocker = blocker,
        requiredThreshold = REQUIRED,
    )
}
