package app.host.delivery

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DeliveryProvidersTest {
    private val workflowBlobs = mapOf(".github/workflows/repository-ci.yml" to "b".repeat(40))

    @Test
    fun `CI preflight binds the exact workflow catalogue even for a public repository`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = fixture.run()
        var approved = workflowBlobs
        var providerSource = run.mission.sourceBaseSha
        var canonicalMain = run.mission.sourceBaseSha
        // The gateway reads the current values, so the reassignments below reach it.
        val port = GovernedDeliveryGitHub(
            fixture.config(),
            SourceRoutedGateway({ canonicalMain }, run, { providerSource }, { approved }),
        )

        port.verifyZeroCashDelivery(run, workflows(run))
        // An empty catalogue, an added workflow and a changed blob must each block, so the
        // approved catalogue must match exactly.
        for (drifted in listOf(
            emptyMap<String, String>(),
            workflowBlobs + (".github/workflows/added.yml" to "d".repeat(40)),
            mapOf(".github/workflows/repository-ci.yml" to "d".repeat(40)),
        )) {
            approved = drifted
            val gate = assertFailsWith<DeliveryGate> { port.verifyZeroCashDelivery(run, workflows(run)) }
            assertEquals(DeliveryState.BLOCKED_HUMAN, gate.state)
        }

        // The approved catalogue is restored first so that only the provider source drift decides
        // the outcome here.
        approved = workflowBlobs
        providerSource = "d".repeat(40)
        assertEquals(
            DeliveryState.BLOCKED_EXTERNAL,
            assertFailsWith<DeliveryGate> {
                port.verifyZeroCashDelivery(run, workflows(run))
            }.state,
        )

        // The provider source is reset so that only the moved canonical main causes the conflict.
        providerSource = run.mission.sourceBaseSha
        canonicalMain = "d".repeat(40)
        assertEquals(
            DeliveryState.STATE_CONFLICT,
            assertFailsWith<DeliveryGate> {
                port.verifyZeroCashDelivery(run, workflows(run))
            }.state,
        )
        // A workflow request whose protectedBaseSha disagrees with the run is rejected as an
        // invalid argument, not as a delivery gate state.
        assertFailsWith<IllegalArgumentException> {
            port.verifyZeroCashDelivery(run, workflows(run).copy(protectedBaseSha = "d".repeat(40)))
        }
    }

    @Test
    fun `matching source cannot grant private CI spend without owned runner routing`() = runBlocking {
        val fixture = DeliveryFixture(temporary)
        val run = fixture.run()
        var routing = "false"
        // The gateway reads the current routing value, so switching it below reaches it.
        val port = GovernedDeliveryGitHub(
            fixture.config(),
            RoutingDeliveryGateway(run, this@DeliveryProvidersTest, { routing }),
        )

        assertEquals(
            DeliveryState.BLOCKED_HUMAN,
            assertFailsWith<DeliveryGate> { port.verifyZeroCashDelivery(run, workflows(run)) }.state,
        )
        // Owned runner routing is the only change between the blocked call and the passing one.
        routing = "true"
        port.verifyZeroCashDelivery(run, workflows(run))
    }
}
