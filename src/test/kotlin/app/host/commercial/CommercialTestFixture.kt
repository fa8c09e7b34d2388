/*
 * Builds a throwaway database file in a fresh temporary directory and wires all the commercial
 * repositories and services in this fixture to it for tests. All repositories share the one
 * database handle, and each service takes only the repositories it needs. The certificate
 * authority is built from a fixed issuer key. newTenant chains customer creation, tenant creation
 * and context lookup. close must be called last so the database is shut before its directory is
 * removed.
 */
package app.host.commercial

import app.host.persistence.ArtifactRepository
import app.host.persistence.BenchmarkRepository
import app.host.persistence.CommercialDecisionRepository
import app.host.persistence.CommercialLedgerRepository
import app.host.persistence.CommercialProofRepository
import app.host.persistence.CommercialRepository
import app.host.persistence.CompanyFactRepository
import app.host.persistence.Database
import app.host.persistence.ExecutiveSkillRepository
import app.host.persistence.InfrastructureRepository
import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.TenantContext

import java.io.File

import kotlinx.datetime.Clock

class CommercialTestFixture(prefix: String = "colter-p42") {
    /**
     * Each fixture gets its own directory, so tests that build separate fixtures never share a
     * database file.
     */
    val tempDir: File = createTempDir(prefix)
    val db = Database.open("${tempDir.absolutePath}/app.db")
    val commercialRepo = CommercialRepository(db)
    val proofRepo = CommercialProofRepository(db)
    val factRepo = CompanyFactRepository(db)
    val decisionRepo = CommercialDecisionRepository(db)
    val ledgerRepo = CommercialLedgerRepository(db)
    val benchmarkRepo = BenchmarkRepository(db)
    val artifactRepo = ArtifactRepository(db)
    val infrastructureRepo = InfrastructureRepository(db)
    val skillRepo = ExecutiveSkillRepository(db)

    val customers = CommercialCustomerService(commercialRepo)
    /**
     * The key is supplied through a lambda and is always the same constant bytes.
     */
    val certificateAuthority = CertificateAuthority({ TEST_ISSUER_KEY })
    val instances = ExecutiveInstanceCommerceService(commercialRepo, certificateAuthority)
    val proof = CommercialProofService(proofRepo)
    val facts = CompanyRealityFinanceService(factRepo, commercialRepo)
    val financeGuard = FinanceInputGuard(commercialRepo)
    val roi = RoiLedgerService(ledgerRepo, commercialRepo)
    val humanDependency = HumanDependencyService(ledgerRepo, commercialRepo)
    val modelEconomics = ModelEconomicsService(ledgerRepo)
    val pricing = PricingExperimentService(ledgerRepo, commercialRepo)
    val benchmark = BenchmarkService(benchmarkRepo, commercialRepo)
    val decisions = CommercialDecisionService(decisionRepo, commercialRepo)
    val infrastructure = InfrastructureService(infrastructureRepo, commercialRepo)
    val skills = ExecutiveSkillRegistryService(skillRepo)

    /**
     * The customer must be created first because the tenant is created under its customerId.
     */
    fun newTenant(legalName: String = "Fixture Co", environment: String = "RUNTIME_PROOF"): TenantContext {
        val customer = customers.createCustomer(legalName)
        val tenant = customers.createTenant(customer.customerId, environment)
        return customers.tenantContext(tenant.tenantId)
    }

    /**
     * Gives a second tenant with a different legal name from the default, under its own new
     * customer.
     */
    fun otherTenant(environment: String = "RUNTIME_PROOF"): TenantContext =
        newTenant(legalName = "Other Co", environment = environment)

    /**
     * Each call stamps the current time, but the default reference is the same every time, so
     * callers wanting distinct evidence must pass their own ref.
     */
    fun syntheticPaymentEvidence(ref: String = "synthetic:payment-1"): PaymentEvidence =
        PaymentEvidence(
            reference = ref,
            provider = "test-fixture",
            kind = PaymentEvidenceKind.SYNTHETIC,
            issuedAt = Clock.System.now(),
            recordedByEvidenceId = "test-harness",
        )

    /**
     * The database is closed before deletion so its file is not still open while the directory is
     * removed.
     */
    fun close() {
        db.close()
        tempDir.deleteRecursively()
    }

    companion object {
        /**
         * The same byte array is shared by every fixture, because it lives in the companion
         * object.
         */
        val TEST_ISSUER_KEY = "prompt42-test-issuer-key".toByteArray()
    }
}
