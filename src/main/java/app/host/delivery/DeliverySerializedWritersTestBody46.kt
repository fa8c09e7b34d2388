package app.host.delivery

import java.io.DataOutputStream
import java.net.Socket
import kotlin.io.use
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

private suspend fun CoroutineScope.body46(
    test: DeliverySerializedWritersTest,
    ) = test.Fixture().use { f ->
        val writer = test.prepareOriginalWriter(f)
        val (ref, request) = f.handoffRequest()
        val handoff = f.handoff(writer)

        val receiving = async { handoff.receive(f.plan, ref) }

        // wait until the receiver has published its ready artifact
        withTimeout(10_000) {
            while (!f.f.store.artifactExists(DeliveryWriterHandoff.readyRef(f.plan, request))) delay(10)
        }
        val port = deliveryJson.decodeFromString(
            DeliveryWriterHandoffReady.serializer(),
            f.f.store.readArtifact(DeliveryWriterHandoff.readyRef(f.plan, request)),
        ).port
        // send only a length header that the receiver must reject
        Socket("127.0.0.1", port).use { socket ->
            DataOutputStream(socket.getOutputStream()).apply {
                // Only the four-byte header is written and the socket then closes, so the receiver
                // fails on the header alone, with no payload behind it.
                writeInt(2_000_001)
                flush()
            }
        }

        // A rejected header must end the receive with IllegalArgumentException, not a hang, which
        // the timeout bounds.
        assertFailsWith<IllegalArgumentException> {
            withTimeout(10_000) { receiving.await() }
        }
        // A failed handoff records no receipt for the plan.
        assertNull(handoff.receipt(f.plan))
        // The repository claim stays with the first turn's session, so a rejected transfer leaves
        // ownership unchanged.
        assertEquals(
            expected = f.plan.turns.first().sessionId,
            actual = f.claims.activeForRepository(f.repositoryId).single().sessionId,
        )
        // The worktree registration also keeps the first turn's session.
        assertEquals(
            expected = f.plan.turns.first().sessionId,
            actual = f.registrations.find(f.worktreeId)?.sessionId,
        )
    }
