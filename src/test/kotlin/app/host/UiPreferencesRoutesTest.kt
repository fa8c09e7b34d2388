/*
 * Tests a database-backed preferences repository and the HTTP routes built on it. Each test opens
 * a fresh Database in a per-test temp directory, and the repository's legacy JSON file sits beside
 * it. The AfterEach hook closes the database. Repository tests send version 2 requests, each
 * carrying an idempotency key and an expected revision, and they check the Applied, Stale and
 * IdempotencyConflict outcomes along with replays, concurrent writes, reopening and legacy import.
 * The route test sends both the older unversioned body and the version 2 body to one PUT endpoint,
 * and confirms that rejected bodies leave stored values unchanged.
 */
package app.host

import app.host.persistence.Database
import app.host.persistence.UiPreferencesRepository
import app.host.persistence.UiPreferencesUpdateResult
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Proves the repository contract and both HTTP store shapes, including migration and bounded failures. */
class UiPreferencesRoutesTest {
    @TempDir lateinit var directory: Path

    /**
     * Resolved again on each access; tests that never write it run with no legacy file present.
     */
    private val legacy: File get() = directory.resolve("ui-preferences.json").toFile()
    private val databasePath: String get() = directory.resolve("app.db").toString()
    private lateinit var database: Database
    private lateinit var repository: UiPreferencesRepository

    @BeforeEach fun open() {
        database = Database.open(databasePath)
        // The legacy file is passed as a lambda, so the repository gets a way to locate it rather
        // than a fixed File.
        repository = UiPreferencesRepository(database) { legacy }
    }

    @AfterEach fun close() = database.close()

    @Test fun legacy_preferences_are_imported_once_and_not_overwritten_by_later_file_changes() {
        legacy.writeText("""{"appearance":"light","textsize":"compact","welcomeSeen":true}""")
        // Importing the file yields revision 0, so the import itself does not count as a revision.
        assertEquals(UiPreferencesSnapshot("light", "compact", true, revision = 0), repository.get())

        // The file is rewritten to dark, yet get still returns light, because the first import
        // already stored its values in the database.
        legacy.writeText("""{"appearance":"dark"}""")
        assertEquals("light", repository.get().appearance)
    }

    @Test fun exact_replay_returns_original_outcome_and_current_authoritative_values() {
        val first = repository.update(request("first", expectedRevision = 0, appearance = "light")).applied()
        assertEquals(1, first.operationRevision)
        repository.update(request("second", expectedRevision = 1, appearance = "dark")).applied()

        // Replaying the same key and body returns the first call's stored outcome
        // (operationRevision 1, changed true), while revision 2 and dark reflect the later
        // "second" write.
        val replay = repository.update(request("first", expectedRevision = 0, appearance = "light")).applied()
        assertTrue(replay.replayed)
        assertTrue(replay.changed)
        assertEquals(1, replay.operationRevision)
        assertEquals(2, replay.revision)
        assertEquals("dark", replay.appearance)
    }

    @Test fun key_reuse_and_stale_revisions_cannot_overwrite_newer_preferences() {
        repository.update(request("intent", expectedRevision = 0, appearance = "light")).applied()

        // Reusing key "intent" with a different expected revision and value is a conflict; a new
        // key expecting revision 0 after revision 1 is Stale and carries the current revision 1.
        assertEquals(UiPreferencesUpdateResult.IdempotencyConflict, repository.update(request("intent", expectedRevision = 1, appearance = "dark")))
        assertEquals(UiPreferencesUpdateResult.Stale(1), repository.update(request("stale", expectedRevision = 0, appearance = "dark")))
        assertEquals("light", repository.get().appearance)
    }

    @Test fun unchanged_values_are_replayable_without_revision_growth() {
        val saved = repository.updateLegacy(UiPreferences("dark", "default", true))
        // The request matches the values saved by updateLegacy, so it reports changed false and
        // operationRevision stays at the existing revision instead of advancing.
        val first = repository.update(request("noop", expectedRevision = saved.revision, appearance = "dark")).applied()
        assertEquals(false, first.changed)
        assertEquals(saved.revision, first.operationRevision)

        assertTrue(repository.update(request("noop", expectedRevision = saved.revision, appearance = "dark")).applied().replayed)
        assertEquals(saved.revision, repository.get().revision)
    }

    @Test fun concurrent_same_revision_writes_have_exactly_one_winner() {
        // ready confirms both workers have started; release then lets them call update together,
        // which raises the chance of a real race.
        val ready = CountDownLatch(2)
        val release = CountDownLatch(1)
        val executor = Executors.newFixedThreadPool(2)
        try {
            val writes = listOf("light", "dark").map { appearance ->
                executor.submit(Callable {
                    ready.countDown()
                    check(release.await(5, TimeUnit.SECONDS))
                    // Each worker uses its appearance as its key, so the loser is rejected on
                    // revision and not on idempotency.
                    repository.update(request(appearance, expectedRevision = 0, appearance = appearance))
                })
            }
            assertTrue(ready.await(5, TimeUnit.SECONDS))
            release.countDown()
            val results = writes.map { it.get(5, TimeUnit.SECONDS) }
            assertEquals(1, results.count { it is UiPreferencesUpdateResult.Applied })
            assertEquals(1, results.count { it is UiPreferencesUpdateResult.Stale })
            assertEquals(1, repository.get().revision)
        } finally {
            // shutdownNow interrupts any worker still waiting on a latch, so a failed test does
            // not leave threads running.
            executor.shutdownNow()
        }
    }

    @Test fun values_and_replay_survive_database_reopen() {
        val intent = request("durable", expectedRevision = 0, appearance = "light")
        repository.update(intent).applied()
        // Reopening the same file path and building a new repository shows that both the values
        // and the idempotency record are persisted in the database.
        database.close()
        database = Database.open(databasePath)
        repository = UiPreferencesRepository(database) { legacy }

        assertEquals("light", repository.get().appearance)
        assertTrue(repository.update(intent).applied().replayed)
        assertEquals(1, repository.get().revision)
    }

    @Test fun invalid_legacy_data_is_not_replaced_with_silent_defaults() {
        legacy.writeText("{not-valid-json")
        // Malformed legacy JSON makes get throw, and the row count of 0 shows that no default row
        // was written in its place.
        assertFailsWith<IllegalStateException> { repository.get() }
        database.withConnection { connection ->
            connection.createStatement().use { statement ->
                statement.executeQuery("SELECT COUNT(*) FROM ui_preferences").use { rows ->
                    check(rows.next())
                    assertEquals(0, rows.getInt(1))
                }
            }
        }
        // Once the file is valid, the next get imports it, so the earlier failure did not block a
        // later import.
        legacy.writeText("""{"appearance":"light"}""")
        assertEquals("light", repository.get().appearance)
    }

    @Test fun routes_preserve_legacy_put_and_enforce_complete_bounded_v2_requests() = testApplication {
        application {
            // encodeDefaults makes responses include properties that still hold their default
            // values.
            install(ContentNegotiation) { json(Json { encodeDefaults = true }) }
            routing { uiPreferencesRoutes(repository) }
        }

        val initial = client.get("/api/ui-preferences")
        assertEquals(200, initial.status.value)
        assertEquals(0, Json.decodeFromString<UiPreferencesSnapshot>(initial.bodyAsText()).revision)

        val legacyWrite = client.put("/api/ui-preferences") {
            contentType(ContentType.Application.Json)
            setBody("""{"appearance":"dark","textsize":"default","welcomeSeen":true}""")
        }
        // The body has no version field, so it takes the legacy path and raises the revision to 1,
        // which the next request expects.
        assertEquals(200, legacyWrite.status.value)

        val intent = """{"version":2,"idempotencyKey":"http","expectedRevision":1,"appearance":"light","textsize":"default","welcomeSeen":true}"""
        val governed = client.put("/api/ui-preferences") {
            contentType(ContentType.Application.Json)
            setBody(intent)
        }
        assertEquals(200, governed.status.value)
        assertEquals(2, Json.decodeFromString<UiPreferencesUpdateResponse>(governed.bodyAsText()).operationRevision)

        // Each body must get a 400: version 2 with missing fields, a key without a version, an
        // unknown field, an invalid value, and a 4097-character body for the size bound.
        listOf(
            """{"version":2,"appearance":"dark"}""",
            """{"idempotencyKey":"missing-version","expectedRevision":2,"appearance":"dark"}""",
            """{"appearance":"dark","unknown":true}""",
            """{"appearance":"invalid"}""",
            "x".repeat(4097),
        ).forEach { body ->
            val invalid = client.put("/api/ui-preferences") {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            assertEquals(400, invalid.status.value)
        }
        // light from the version 2 write survives every rejected body.
        assertEquals("light", repository.get().appearance)
    }

    /**
     * textsize and welcomeSeen are fixed, so requests differ only in key, expected revision and
     * appearance.
     */
    private fun request(key: String, expectedRevision: Long, appearance: String) = UiPreferencesUpdateRequest(
        version = 2,
        idempotencyKey = key,
        expectedRevision = expectedRevision,
        appearance = appearance,
        textsize = "default",
        welcomeSeen = true,
    )

    /**
     * assertIs fails the test on any other outcome and smart-casts the receiver, which lets the
     * Applied response be returned.
     */
    private fun UiPreferencesUpdateResult.applied(): UiPreferencesUpdateResponse {
        assertIs<UiPreferencesUpdateResult.Applied>(this)
        return response
    }
}
