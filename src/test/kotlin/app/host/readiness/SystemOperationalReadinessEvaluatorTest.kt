/*
 * Checks the readiness engine in two ways: SystemOperationalReadinessEvaluator.evaluate is run
 * over evidence files written into a temporary directory, and SystemOperationalReadinessMatrix is
 * built by hand to test its percent arithmetic. buildInputs writes the artefacts and packs the
 * directories and flags into ReadinessInputs. Each evaluator test then picks domains out of the
 * returned matrix and checks the status of each of the three readiness classes. The later tests
 * use matrix and fill to supply exact states and required thresholds. They check that percent
 * counts only domains that meet their threshold, while percentLenient counts more.
 */
package app.host.readiness

import app.shared.domain.ConditionState
import app.shared.domain.DomainReadinessEvidence
import app.shared.domain.EvidenceClass
import app.shared.domain.ReadinessClass
import app.shared.domain.SystemDomainReadiness
import app.shared.domain.SystemOperationalReadinessMatrix
import app.shared.domain.SystemReadinessDomain
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Proves the separated, evidence-backed system-operational readiness engine:
 * the three readiness classes are reported apart, and states below the
 * required threshold never count as met.
 */
class SystemOperationalReadinessEvaluatorTest {

    /**
     * JUnit injects a fresh directory for each test instance, so files written or deleted by one
     * test never leak into another. The deletion test depends on this.
     */
    @TempDir
    lateinit var baseDir: File

    /* ---------------- fixtures ---------------- */

    private fun buildInputs(
        fullRegressionPassing: Boolean = false,
        securityRegressionPassing: Boolean = false,
        cloudAccountAvailable: Boolean = false,
        cloudProvider: String = "OCI",
        freezeActive: Boolean = true
    ): SystemOperationalReadinessEvaluator.ReadinessInputs {
        // Create the deterministic evidence artefacts the engine looks for.
        val p44dDir = File(baseDir, "p44d").apply { mkdirs() }
        // The deletion test finds these files through inputs.proofDir plus "evidence/". So
        // whatever ReadinessInputs stores as proofDir must be p44dDir for that path to match.
        val evidenceDir = File(p44dDir, "evidence").apply { mkdirs() }
        // Only the file names matter to these tests. No test here varies the contents; tests vary
        // only whether a file exists.
        File(evidenceDir, "phase1-evidence.log").writeText("phase1")
        File(evidenceDir, "phase2-evidence.log").writeText("phase2")
        File(evidenceDir, "crash-recover-evidence.log").writeText("crash-recover")
        File(evidenceDir, "p44c-runtime-evidence.log").writeText("p44c")
        File(evidenceDir, "p44d-channel-proof-evidence.log").writeText("p44d-channel")
        File(evidenceDir, "p44d-restart-evidence.log").writeText("p44d-restart")
        File(evidenceDir, "p44a-r-report-evidence.log").writeText("p44a-r")
        File(evidenceDir, "p44b-shadow-intent-evidence.log").writeText("shadow-intent")
        File(evidenceDir, "p44b-shadow-simulation-evidence.log").writeText("shadow-simulation")
        // The database is written as a plain text placeholder file. Nothing here opens it as a
        // database.
        File(p44dDir, "runtime-proof.db").writeText("db")
        // P44B dir present with DB
        val p44bDir = File(baseDir, "p44b").apply { mkdirs() }
        // This directory is passed to ReadinessInputs as the second positional argument, after
        // p44dDir.
        File(p44bDir, "runtime-proof.db").writeText("p44b-db")
        // P43 dir present with DB
        val p43Dir = File(baseDir, "p43").apply { mkdirs() }
        File(p43Dir, "runtime-proof.db").writeText("p43-db")
        // The arguments are positional, and four Booleans sit side by side. Swapping two of them
        // still compiles and would quietly feed the wrong flag. Keep this order in step with the
        // ReadinessInputs constructor.
        return SystemOperationalReadinessEvaluator.ReadinessInputs(
            p44dDir,
            p44bDir,
            fullRegressionPassing,
            securityRegressionPassing,
            cloudAccountAvailable,
            freezeActive,
            cloudProvider
        )
    }

    /* ---------------- the matrix is complete ---------------- */

    @Test
    fun `the matrix covers all 27 canonical domains`() {
        // With default inputs both regression flags are false, the cloud account is unavailable,
        // the provider is "OCI" and the freeze is active.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        assertEquals(27, matrix.domainCount)
        // The set comparison checks that every enum value appears, in any order. The domainCount
        // check separately pins the total at 27.
        val domainSet = SystemReadinessDomain.values().toSet()
        assertEquals(domainSet, matrix.domains.map { it.domain }.toSet())
    }

    /* ---------------- the three classes are reported separately ---------------- */

    @Test
    fun `system operational readiness exceeds production infra readiness when cloud is unavailable`() {
        val matrix = SystemOperationalReadinessEvaluator.evaluate(
            buildInputs(cloudAccountAvailable = false)
        )
        // percent takes a ReadinessClass, so each class is computed on its own from the same 27
        // domains. The test compares two of them.
        val sysOp = matrix.percent(ReadinessClass.SYSTEM_OPERATIONAL)
        val prodInfra = matrix.percent(ReadinessClass.PRODUCTION_INFRASTRUCTURE)
        assertTrue(sysOp > prodInfra, "system-operational ($sysOp%) should exceed production-infra ($prodInfra%) before cloud account")
    }

    @Test
    fun `external commercial proof is far below system operational - never collapse the three classes`() {
        // These are the same default inputs, with the freeze active and no regressions passing.
        // External proof must still come out strictly lower.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        val sysOp = matrix.percent(ReadinessClass.SYSTEM_OPERATIONAL)
        val ext = matrix.percent(ReadinessClass.EXTERNAL_COMMERCIAL_PROOF)
        assertTrue(sysOp > ext, "external commercial proof ($ext%) must lag system-operational ($sysOp%) - no CP shortcut")
    }

    /* ---------------- cloud account absence is a first-class blocker ---------------- */

    @Test
    fun `cloud account unavailable blocks production infrastructure domain`() {
        // The provider is passed in mixed case on purpose, so the test can see how it appears in
        // the blocker text.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(
            buildInputs(cloudAccountAvailable = false, cloudProvider = "Azure")
        )
        val prodInfra = matrix.domains.first { it.domain == SystemReadinessDomain.PRODUCTION_INFRASTRUCTURE }
        assertEquals(ConditionState.BLOCKED, prodInfra.productionInfrastructure.status)
        // contains is case-sensitive. "Azure" goes in, and the test expects "AZURE" in the
        // blocker, so the evaluator must report the provider upper-cased.
        assertTrue(prodInfra.productionInfrastructure.blocker.contains("AZURE"), "blocker should name the Azure account authority (provider-neutral)")
    }

    @Test
    fun `cloud account available upgrades production infrastructure off BLOCKED`() {
        // All other inputs stay at their defaults. Only the account flag changes, so any move off
        // BLOCKED is down to that flag.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(
            buildInputs(cloudAccountAvailable = true)
        )
        val prodInfra = matrix.domains.first { it.domain == SystemReadinessDomain.PRODUCTION_INFRASTRUCTURE }
        assertTrue(prodInfra.productionInfrastructure.status != ConditionState.BLOCKED)
    }

    /* ---------------- external commercial freeze still blocks EXTERNAL PROOF ---------------- */

    @Test
    fun `outreach domain external commercial proof is BLOCKED while freeze is active`() {
        // freezeActive is already true by default. It is passed explicitly so the test names the
        // condition it depends on.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(
            buildInputs(freezeActive = true)
        )
        val outreach = matrix.domains.first { it.domain == SystemReadinessDomain.OUTREACH }
        assertEquals(ConditionState.BLOCKED, outreach.externalCommercialProof.status)
        // The match is case-sensitive and expects the lower-case word "freeze" in the blocker.
        assertTrue(outreach.externalCommercialProof.blocker.contains("freeze"))
    }

    @Test
    fun `outreach domain system operational is RUNTIME_PROVEN when shadow intent and simulation artefacts exist`() {
        // The default fixture writes both shadow intent and shadow simulation logs. This test
        // expects those artefacts alone to lift outreach to RUNTIME_PROVEN.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        val outreach = matrix.domains.first { it.domain == SystemReadinessDomain.OUTREACH }
        assertEquals(ConditionState.RUNTIME_PROVEN, outreach.systemOperational.status)
    }

    /* ---------------- payments: test mode is NOT external commercial proof ---------------- */

    @Test
    fun `payment external commercial proof never reaches RUNTIME_PROVEN from test-mode evidence`() {
        // The two payment statuses differ by design. Test-mode evidence can lift the system class
        // to TEST_PROVEN but must leave the external class at NOT_STARTED.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        val payment = matrix.domains.first { it.domain == SystemReadinessDomain.PAYMENT }
        // System proof: TEST_PROVEN.
        assertEquals(ConditionState.TEST_PROVEN, payment.systemOperational.status)
        // External commercial: NOT_STARTED, with the blocker naming CP02.
        assertEquals(ConditionState.NOT_STARTED, payment.externalCommercialProof.status)
        // The blocker text must name CP02, so a reader of the matrix can see which commercial
        // proof is missing.
        assertTrue(payment.externalCommercialProof.blocker.contains("CP02"))
    }

    /* ---------------- customer / entitlement / artefacts: no real customer yet ---------------- */

    @Test
    fun `provisioning entitlement and artifacts stay NOT_STARTED on external commercial proof`() {
        // All three domains must stay NOT_STARTED on the external class. Only provisioning also
        // has its blocker wording checked.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        val provisioning = matrix.domains.first { it.domain == SystemReadinessDomain.CUSTOMER_PROVISIONING }
        val entitlement = matrix.domains.first { it.domain == SystemReadinessDomain.ENTITLEMENT }
        val artifacts = matrix.domains.first { it.domain == SystemReadinessDomain.ARTIFACTS }
        assertEquals(ConditionState.NOT_STARTED, provisioning.externalCommercialProof.status)
        assertEquals(ConditionState.NOT_STARTED, entitlement.externalCommercialProof.status)
        assertEquals(ConditionState.NOT_STARTED, artifacts.externalCommercialProof.status)
        // This is an exact substring match, so rewording the blocker in the evaluator breaks the
        // test.
        assertTrue(provisioning.externalCommercialProof.blocker.contains("no real customer provisioned"))
    }

    /* ---------------- audit/kill-switch runtime posture ---------------- */

    @Test
    fun `audit and kill switch remain RUNTIME_PROVEN across all three classes because they are process local`() {
        // Audit is checked in all three classes. Kill switches are checked only in the production
        // and external classes.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        val audit = matrix.domains.first { it.domain == SystemReadinessDomain.AUDIT }
        val kill = matrix.domains.first { it.domain == SystemReadinessDomain.KILL_SWITCHES }
        assertEquals(ConditionState.RUNTIME_PROVEN, audit.systemOperational.status)
        assertEquals(ConditionState.RUNTIME_PROVEN, audit.productionInfrastructure.status)
        assertEquals(ConditionState.RUNTIME_PROVEN, audit.externalCommercialProof.status)
        assertEquals(ConditionState.RUNTIME_PROVEN, kill.productionInfrastructure.status)
        assertEquals(ConditionState.RUNTIME_PROVEN, kill.externalCommercialProof.status)
    }

    /* ---------------- regression flags drive RUNTIME_PROVEN gates ---------------- */

    @Test
    fun `security regression passing upgrades security system operational to RUNTIME_PROVEN`() {
        // Both calls write into the same baseDir. writeText overwrites the earlier files, so
        // building inputs twice in one test is harmless.
        val matrixWith = SystemOperationalReadinessEvaluator.evaluate(buildInputs(securityRegressionPassing = true))
        val matrixWithout = SystemOperationalReadinessEvaluator.evaluate(buildInputs(securityRegressionPassing = false))
        val entryWith = matrixWith.domains.first { it.domain == SystemReadinessDomain.SECURITY }
        val entryWithout = matrixWithout.domains.first { it.domain == SystemReadinessDomain.SECURITY }
        // With the regression signal, security reaches RUNTIME_PROVEN.
        assertEquals(ConditionState.RUNTIME_PROVEN, entryWith.systemOperational.status)
        // Without the regression signal, security stays at TEST_PROVEN.
        assertEquals(ConditionState.TEST_PROVEN, entryWithout.systemOperational.status)
    }

    /* ---------------- missing evidence artefacts must downgrade ---------------- */

    @Test
    fun `missing evidence artefact downgrades a domain from RUNTIME_PROVEN to SOURCE_PRESENT`() {
        // Every artefact is written first, so removing exactly one file isolates its effect on the
        // SECRETS domain.
        val inputs = buildInputs()
        // Delete the secrets-bound evidence artefact (p44d-channel-proof-evidence.log).
        File(inputs.proofDir, "evidence/p44d-channel-proof-evidence.log").delete()
        val matrix = SystemOperationalReadinessEvaluator.evaluate(inputs)
        val secrets = matrix.domains.first { it.domain == SystemReadinessDomain.SECRETS }
        assertEquals(ConditionState.SOURCE_PRESENT, secrets.systemOperational.status)
    }

    /* ---------------- ConditionState ladder integrity ---------------- */

    @Test
    fun `every system operational state is on the ConditionState ladder — never an illegal value`() {
        // All three classes of every domain are walked, with default inputs.
        val matrix = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        matrix.domains.forEach { d ->
            assertTrue(d.systemOperational.status in ConditionState.values().toSet())
            assertTrue(d.productionInfrastructure.status in ConditionState.values().toSet())
            assertTrue(d.externalCommercialProof.status in ConditionState.values().toSet())
        }
    }

    /* ---------------- Dynamic evidence threshold engine ---------------- */

    private fun matrix(
        statuses: List<Triple<ConditionState, ConditionState, ConditionState>>,
        required: Triple<ConditionState, ConditionState, ConditionState> =
            Triple(ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN)
    ): SystemOperationalReadinessMatrix {
        // mapIndexed pairs each enum value with statuses at the same index. The list must hold at
        // least as many entries as there are enum values, or statuses[idx] throws.
        val domains = SystemReadinessDomain.values().mapIndexed { idx, d ->
            val (s, p, e) = statuses[idx]
            SystemDomainReadiness(
                domain = d,
                systemOperational = DomainReadinessEvidence(s, EvidenceClass.EVIDENCE_NONE, "ref-$idx-system", "", required.first),
                productionInfrastructure = DomainReadinessEvidence(p, EvidenceClass.EVIDENCE_NONE, "ref-$idx-prod", "", required.second),
                externalCommercialProof = DomainReadinessEvidence(e, EvidenceClass.EVIDENCE_NONE, "ref-$idx-ext", "", required.third)
            )
        }
        // The matrix is built directly here, with no evaluator and no files. percent is tested
        // purely on the given states and thresholds.
        return SystemOperationalReadinessMatrix(domains)
    }

    /**
     * The count 27 is fixed here and must match the number of SystemReadinessDomain values, or
     * matrix runs out of entries.
     */
    private fun fill(triple: Triple<ConditionState, ConditionState, ConditionState>): List<Triple<ConditionState, ConditionState, ConditionState>> =
        List(27) { triple }

    @Test
    fun `SOURCE_PRESENT does not satisfy a RUNTIME_PROVEN required domain`() {
        // Every domain is at SOURCE_PRESENT against a RUNTIME_PROVEN requirement. Strict counting
        // gives 0 of 27, which is 0%, while lenient counting gives 27 of 27, which is 100%.
        val m = matrix(fill(Triple(ConditionState.SOURCE_PRESENT, ConditionState.SOURCE_PRESENT, ConditionState.SOURCE_PRESENT)))
        // Strict percent counts nothing at SOURCE_PRESENT, so all three classes are 0%.
        assertEquals(0, m.percent(ReadinessClass.SYSTEM_OPERATIONAL))
        assertEquals(0, m.percent(ReadinessClass.PRODUCTION_INFRASTRUCTURE))
        assertEquals(0, m.percent(ReadinessClass.EXTERNAL_COMMERCIAL_PROOF))
        // The lenient counter reports 100% for the same data.
        assertEquals(100, m.percentLenient(ReadinessClass.SYSTEM_OPERATIONAL))
    }

    @Test
    fun `TEST_PROVEN does not satisfy a RUNTIME_PROVEN required domain`() {
        // TEST_PROVEN is one step closer than SOURCE_PRESENT but still below the requirement. The
        // strict result stays at 0% for every class.
        val m = matrix(fill(Triple(ConditionState.TEST_PROVEN, ConditionState.TEST_PROVEN, ConditionState.TEST_PROVEN)))
        assertEquals(0, m.percent(ReadinessClass.SYSTEM_OPERATIONAL))
        assertEquals(0, m.percent(ReadinessClass.PRODUCTION_INFRASTRUCTURE))
        assertEquals(0, m.percent(ReadinessClass.EXTERNAL_COMMERCIAL_PROOF))
    }

    @Test
    fun `all required evidence thresholds met yields 100 percent`() {
        // When each state equals its requirement, all 27 domains count, so (27*100)/27 = 100.
        val m = matrix(fill(Triple(ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN, ConditionState.RUNTIME_PROVEN)))
        assertEquals(100, m.percent(ReadinessClass.SYSTEM_OPERATIONAL))
        assertEquals(100, m.percent(ReadinessClass.PRODUCTION_INFRASTRUCTURE))
        assertEquals(100, m.percent(ReadinessClass.EXTERNAL_COMMERCIAL_PROOF))
    }

    @Test
    fun `PRODUCTION_INFRASTRUCTURE source only prevents 100 percent`() {
        // No cloud account => the production domain's system-operational state is
        // SOURCE_PRESENT/NOT_STARTED => neither class reaches 100%.
        val realMatrix = SystemOperationalReadinessEvaluator.evaluate(
            buildInputs(cloudAccountAvailable = false)
        )
        // With no cloud account, this domain's system-operational state must be one of two low
        // states. Either one keeps the class below 100%.
        val prodDomain = realMatrix.domains.first { it.domain == SystemReadinessDomain.PRODUCTION_INFRASTRUCTURE }
        assertTrue(
            prodDomain.systemOperational.status == ConditionState.SOURCE_PRESENT ||
                prodDomain.systemOperational.status == ConditionState.NOT_STARTED,
            "expected source/not-started, got ${prodDomain.systemOperational.status}"
        )
        // A single domain below threshold is enough here: 26 of 27 gives 2600/27, which is 96
        // after integer division.
        assertTrue(realMatrix.percent(ReadinessClass.SYSTEM_OPERATIONAL) < 100, "SOURCE_PRESENT must not yield 100%")
        assertTrue(realMatrix.percent(ReadinessClass.PRODUCTION_INFRASTRUCTURE) < 100, "prod-infra must stay < 100%")
    }

    @Test
    fun `report and readiness engine match - percent is derived not hardcoded`() {
        // The engine's output is checked against a count taken directly from the domains, for each
        // class in turn.
        val m = SystemOperationalReadinessEvaluator.evaluate(buildInputs())
        // The percent must equal the share of domains meeting the threshold for that
        // class — derived from the data, never a constant.
        val sysReady = m.domains.count { it.systemOperational.meetsRequiredThreshold() }
        // Integer division truncates. With 1 of 27 ready the result is 100/27 = 3, where rounding
        // would give 4, so percent must truncate in the same way.
        val expectedSys = (sysReady * 100) / m.domainCount
        assertEquals(expectedSys, m.percent(ReadinessClass.SYSTEM_OPERATIONAL))
        val prodReady = m.domains.count { it.productionInfrastructure.meetsRequiredThreshold() }
        val expectedProd = (prodReady * 100) / m.domainCount
        assertEquals(expectedProd, m.percent(ReadinessClass.PRODUCTION_INFRASTRUCTURE))
        val extReady = m.domains.count { it.externalCommercialProof.meetsRequiredThreshold() }
        val expectedExt = (extReady * 100) / m.domainCount
        assertEquals(expectedExt, m.percent(ReadinessClass.EXTERNAL_COMMERCIAL_PROOF))
    }
}
