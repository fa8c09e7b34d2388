/*
 * Checks that serialized writers pass a plan's worktree from turn to turn only under the rules
 * named in the class comment. Each test builds a Fixture: a temporary git repository with a
 * baseline commit, and a database whose claim and worktree registration name a previous session.
 * It also builds a two-turn plan, then drives DeliverySerializedWriters and DeliveryWriterHandoff
 * against the shared artifact store and repositories. Writers built separately see each other's
 * work only through that store and database. Handoff scenarios run inside supervisorScope, so a
 * failing child coroutine reaches the test at await instead of cancelling it.
 */
package app.host.delivery

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.Database
import app.host.persistence.ScopeClaimRepository
import app.host.persistence.WorktreeRepository
import app.host.session.ShellExecutionBoundary
import app.host.session.TestSeeds
import java.io.DataOutputStream
import java.net.Socket
import kotlin.io.use
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeout
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

/**
 * Serialized writers: the turns of one plan take the worktree one after another, each under its own
 * claim, and hand it on only at a commit on which the turn's checks passed.
 */
class DeliverySerializedWritersTest {
    @Test
    fun `a release interrupted after it was stored is closed by the next writer, which grants the next turn`() = runBlocking {
        supervisorScope { deliverySerializedWritersTest14Lambda(this@DeliverySerializedWritersTest) }
    }

    @Test
    fun `an oversized handoff frame ends the receive and leaves the claim and registration with the holder`() = runBlocking {
        // Runs the oversized-frame scenario with the supervisor scope as its receiver, so the
        // receive coroutine started by async can fail without cancelling the test, and its
        // exception arrives only when awaited.
        supervisorScope { body46(this@DeliverySerializedWritersTest) }
    }

    @Test
    fun `a handoff the holder acknowledges moves the turn's claim and registration to the receiving session`() = runBlocking {
        Fixture().use { f ->
            val writer = prepareOriginalWriter(f)
            val (ref, request) = f.handoffRequest()
            // The supervisor scope is passed on for the concurrent side of the acknowledgement;
            // the receipt it returns must equal the one the handoff later reads back from the
            // store.
            val receipt = supervisorScope { acknowledgeHandoff(f.handoff(writer), f, ref, request, this) }
            assertEquals(receipt, f.handoff(writer).receipt(f.plan))
            assertEquals(request.toSessionId, f.claims.activeForRepository(f.repositoryId).single().sessionId)
            assertEquals(request.toSessionId, f.registrations.find(f.worktreeId)?.sessionId)
        }
    }

    @Test
    fun `a turn is released only at the commit its checks passed on`() = runBlocking {
        Fixture().use { f ->
            val writer = prepareOriginalWriter(f)
            f.commit(0)
            writer.check(f.plan, 0)
            assertFailsWith<IllegalStateException> { writer.release(f.plan) }
            writer.check(f.plan, 1)
            // Appending to the same turn file makes a new HEAD, so the commit the checks last ran
            // on is no longer the head when release is tried again; the claim count below shows
            // neither failed release gave the turn up.
            f.commit(0)
            assertFailsWith<IllegalStateException> { writer.release(f.plan) }
            assertEquals(1, f.claims.activeForRepository(f.repositoryId).size)
        }
    }

    /** One plan of two turns (CONTROL_PLANE, then DESKTOP) in a git worktree registered for the first turn's predecessor. */
    inner class Fixture : AutoCloseable {
        private val root: Path = Files.createTempDirectory("serialized-writers-")
        val f = DeliveryFixture(root)
        private val database = Database.open(root.resolve("host.db").toString())
        val claims = ScopeClaimRepository(database)
        val registrations = WorktreeRepository(database)
        val shell = ShellExecutionBoundary(RealtimeBroadcaster())
        val repositoryId = "controlled-repository"
        val worktreeId = "controlled-worktree"
        val selected: Path = f.repo
        val plan: DeliveryWriterPlan

        init {
            // The initial branch name matches the branch given to both turns and to the seeded
            // worktree registration.
            git("init", "-q", "-b", "delivery/controlled-writers")
            git("config", "user.email", "writer@fixture.invalid")
            git("config", "user.name", "Fixture writer")
            Files.writeString(selected.resolve("README.md"), "controlled\n")
            git("add", "-A")
            git("commit", "-q", "-m", "baseline")
            val previous = "00000000-0000-4000-8000-000000000098"
            TestSeeds.seedWorktree(database, repositoryId, worktreeId, "delivery/controlled-writers", selected.toString(), previous)
            plan = DeliveryWriterPlan(
                "controlled-writers", "controlled-operator", "Artifacts/Authority/controlled-writers.json", "0".repeat(64),
                repositoryId, worktreeId, previous, "delivery/controlled-previous", git("rev-parse", "HEAD"),
                listOf(turn("CONTROL_PLANE", 1, "COL-CONTROL"), turn("DESKTOP", 2, "COL-DESKTOP")),
            )
        }

        /**
         * The session id ends in the turn number's digit, so number 2 gives an id ending
         * 000000000002 and the long value 102; a two-digit number would lengthen the last group.
         */
        private fun turn(lane: String, number: Int, itemId: String) = DeliveryWriterTurn(
            lane, "00000000-0000-4000-8000-00000000000$number", 100L + number, "2026-10-13T00:00:00Z", "delivery/controlled-writers",
            listOf("card-$number"), DeliveryAssessmentTaskPolicy.PATHS, listOf("git diff --check", "git show --check HEAD"), itemId,
        )

        /**
         * Writers built by separate calls share the store and both repositories, which is how
         * handoffRequest sees the grants made by the test's own writer; the checkpoint hook
         * defaults to doing nothing.
         */
        fun writer(checkpoint: (DeliveryWriterCheckpoint) -> Unit = {}) = DeliverySerializedWriters(f.store, claims, registrations, shell, checkpoint)

        /** Commits a change of turn [index]'s scope in the worktree and returns the new HEAD. */
        fun commit(index: Int): String {
            val file = selected.resolve("docs/assessment/turn-$index.md")
            Files.createDirectories(file.parent)
            // The file is appended to rather than overwritten, so calling commit twice with one
            // index still changes the tree; otherwise git commit would find nothing to commit and
            // the git helper would throw.
            Files.writeString(file, (if (Files.exists(file)) Files.readString(file) else "") + "turn $index\n")
            git("add", "-A")
            git("commit", "-q", "-m", "turn $index")
            return git("rev-parse", "HEAD")
        }

        /** Stores a request to hand the open turn to a new session, and returns its reference and the request. */
        fun handoffRequest(): Pair<String, DeliveryWriterHandoffRequest> {
            // checkNotNull throws if the plan has no status yet, and last() takes the most recent
            // grant, whose turn supplies the session being handed away.
            val grant = checkNotNull(writer().status(plan)).grants.last()
            val request = DeliveryWriterHandoffRequest(
                plan.id, DeliverySerializedWriters.planHash(plan), grant.id, grant.turn.sessionId, "00000000-0000-4000-8000-000000000097", deliveryNow(),
            )
            val ref = "${DeliverySerializedWriters.directory(plan)}/handoff/request.json"
            f.store.saveArtifact(ref, deliveryJson.encodeToString(DeliveryWriterHandoffRequest.serializer(), request))
            return ref to request
        }

        fun handoff(writer: DeliverySerializedWriters) = DeliveryWriterHandoff(writer, f.store)

        private fun git(vararg args: String): String {
            val result = shell.runGit(selected.toFile(), *args)
            // Any non-Ok result or non-zero exit fails with the full command line; stdout is
            // trimmed so rev-parse yields a bare hash.
            check(result is ShellExecutionBoundary.Result.Ok && result.value.exitCode == 0) { "git ${args.joinToString(" ")} failed: $result" }
            return result.value.stdout.orEmpty().trim()
        }

        override fun close() {
            database.close()
            root.toFile().deleteRecursively()
        }
    }
}

private suspend fun CoroutineScope.body46(
    test: DeliverySerializedWritersTest,
    ) = test.Fixture().use { f ->
        val writer = test.prepareOriginalWriter(f)
        val (ref, request) = f.handoffRequest()
        val handoff = f.handoff(writer)

        // receive runs concurrently because it publishes a ready artifact and then waits for the
        // connection the test opens below.
        val receiving = async { handoff.receive(f.plan, ref) }

        // wait until the receiver has published its ready artifact
        withTimeout(10_000) {
            // Polls every 10 ms for at most ten seconds; withTimeout throws if the receiver never
            // publishes its ready artifact.
            while (!f.f.store.artifactExists(DeliveryWriterHandoff.readyRef(f.plan, request))) delay(10)
        }
        val port = deliveryJson.decodeFromString(
            DeliveryWriterHandoffReady.serializer(),
            f.f.store.readArtifact(DeliveryWriterHandoff.readyRef(f.plan, request)),
        ).port
        // send only a length header that the receiver must reject
        Socket("127.0.0.1", port).use { socket ->
            DataOutputStream(socket.getOutputStream()).apply {
                // Sends only a four-byte big-endian length of 2,000,001 and no payload; the socket
                // closes straight after.
                writeInt(2_000_001)
                flush()
            }
        }

        // The rejected frame surfaces here as IllegalArgumentException from await, after which no
        // receipt exists and the claim and registration still name the first turn's session.
        assertFailsWith<IllegalArgumentException> {
            withTimeout(10_000) { receiving.await() }
        }
        assertNull(handoff.receipt(f.plan))
        assertEquals(
            expected = f.plan.turns.first().sessionId,
            actual = f.claims.activeForRepository(f.repositoryId).single().sessionId,
        )
        assertEquals(
            expected = f.plan.turns.first().sessionId,
            actual = f.registrations.find(f.worktreeId)?.sessionId,
        )
    }
