package app.host.delivery

import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

@Test
fun `provider reads fail closed on cursor loops and contradictions`() {
    runBlocking {
        // collectPages must reject a repeated cursor with IllegalArgumentException rather than
        // loop.
        assertFailsWith<IllegalArgumentException> {
            collectPages(DeliveryProvidersTestCyclicGateway, "fixture.read", emptyMap())
        }

        // A cursor on a page marked final must also be rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            collectPages(
                DeliveryProvidersTestContradictoryGateway,
                "fixture.read",
                emptyMap(),
            )
        }
    }
}
