/*
 * Checks that session family anchors are keyed by principal, browser session and organisation
 * together, and that they survive reopening the database. Forwards through a coordinator change
 * one key at a time, reading the family from the X-Colter-Session-Family header the executor last
 * saw and counting establishes. It then closes the passed database, reopens the same path, and
 * confirms a new coordinator reuses the stored family with no new establish. The caller's database
 * is closed here.
 */
package app.host.account

import app.host.persistence.Database
import app.shared.domain.AuthenticatedHuman
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

internal class ReopenedSessionAnchorCheck(private val test: HostedAssessmentPortalSessionAnchorTest) {
    suspend operator fun invoke(databasePath: Path, database: Database) {
        val executor = HostedAssessmentPortalSessionAnchorTest.HostedPortalExecutor()
        val principalA: AuthenticatedHuman = test.principal("principal-a")
        val principalB: AuthenticatedHuman = test.principal("principal-b")
        val repository = HostedAssessmentPortalSessionAnchorRepository(database)
        val coordinator = test.coordinator(repository, executor)

        test.forward(coordinator, principalA, "browser-token-a", "tenant-a")
        val firstFamily = executor.lastPortalHeaders().getValue("X-Colter-Session-Family")
        test.forward(coordinator, principalA, "browser-token-a", "tenant-a")
        assertEquals(firstFamily, executor.lastPortalHeaders().getValue("X-Colter-Session-Family"))
        // Repeating the forward with identical inputs reused the anchor, so only one establish
        // happened.
        assertEquals(1, executor.establishCount)
        test.forward(coordinator, principalB, "browser-token-a", "tenant-a")
        val secondPrincipalFamily = executor.lastPortalHeaders().getValue("X-Colter-Session-Family")
        assertNotEquals(firstFamily, secondPrincipalFamily)
        test.forward(coordinator, principalA, "browser-token-b", "tenant-a")
        val secondBrowserFamily = executor.lastPortalHeaders().getValue("X-Colter-Session-Family")
        assertNotEquals(firstFamily, secondBrowserFamily)
        test.forward(coordinator, principalA, "browser-token-a", "tenant-b")
        val secondOrganisationFamily = executor.lastPortalHeaders().getValue("X-Colter-Session-Family")
        assertNotEquals(firstFamily, secondOrganisationFamily)
        // Each of the three changed keys (principal, browser token, organisation) forced its own
        // establish, so the count is 1 + 3 = 4.
        assertEquals(4, executor.establishCount)

        // After closing, the lookup below runs over a fresh connection to the same file, so it can
        // only find anchors that were written to it.
        database.close()
        Database.open(databasePath.toString()).use { reopenedDatabase ->
            val restartedCoordinator = test.coordinator(
                HostedAssessmentPortalSessionAnchorRepository(reopenedDatabase),
                executor,
            )
            test.forward(restartedCoordinator, principalA, "browser-token-a", "tenant-a")
            assertEquals(firstFamily, executor.lastPortalHeaders().getValue("X-Colter-Session-Family"))
            // Still 4, because the restarted coordinator found the stored anchor instead of
            // establishing again.
            assertEquals(4, executor.establishCount)
            val anchor = HostedAssessmentPortalSessionAnchorRepository(reopenedDatabase)
                .anchor(
                    principalKeyHash = test.principalHash(principalA),
                    browserSessionHash = test.sha256("browser-token-a"),
                    organisationId = "tenant-a",
                )
            assertEquals(firstFamily, anchor?.sessionFamilyId)
            // The stored row is looked up by hashes from test.sha256 and test.principalHash, and
            // these checks show the raw browser token and user id are not stored as they are.
            assertNotEquals("browser-token-a", anchor?.browserSessionHash)
            assertNotEquals(principalA.userId, anchor?.principalKeyHash)
        }
    }
}
