/*
 * Exercises PathSecurityService in two stages: validateRoot turns a directory string into a sealed
 * result, and only its Ok branch yields the root that resolveInside then uses to join a relative
 * path. Failures are checked by their string code, and an accepted path must stay under the root.
 * Tests need a real directory on disk, so each one works against a fresh temporary folder.
 */
package app.host

import app.host.mentalthinking.PathSecurityService
import java.io.File
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PathSecurityServiceTest {

    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets its own
     * empty temporary directory, which tearDown removes.
     */
    private val goodDir: File = createTempDir("colter-pathsec-ok")

    @AfterEach
    fun tearDown() { goodDir.delete() }

    @Test
    fun validate_root_accepts_existing_directory() {
        val service = PathSecurityService()
        val r = service.validateRoot(goodDir.absolutePath)
        assertTrue(r is PathSecurityService.ValidatedRoot.Ok)
    }

    @Test
    fun validate_root_rejects_missing_directory() {
        // A path that does not exist gives PATH_NOT_FOUND, which is a different code from the
        // VALIDATION code that a blank string gets below.
        val r = PathSecurityService().validateRoot("/does/not/exist")
        assertTrue(r is PathSecurityService.ValidatedRoot.Failure)
        assertEquals("PATH_NOT_FOUND", (r as PathSecurityService.ValidatedRoot.Failure).code)
    }

    @Test
    fun validate_root_rejects_blank_path() {
        val r = PathSecurityService().validateRoot("")
        assertTrue(r is PathSecurityService.ValidatedRoot.Failure)
        assertEquals("VALIDATION", (r as PathSecurityService.ValidatedRoot.Failure).code)
    }

    @Test
    fun resolve_inside_rejects_absolute_paths() {
        // The cast to Ok is the precondition for resolveInside, which takes the root carried by Ok
        // rather than the raw directory string.
        val root = PathSecurityService().validateRoot(goodDir.absolutePath)
            as PathSecurityService.ValidatedRoot.Ok
        val r = PathSecurityService().resolveInside(root.root, "/etc/passwd")
        assertTrue(r is PathSecurityService.PathSecurityResult.Failure)
        assertEquals("PATH_ESCAPE", (r as PathSecurityService.PathSecurityResult.Failure).code)
    }

    @Test
    fun resolve_inside_rejects_dotdot_escape() {
        val root = PathSecurityService().validateRoot(goodDir.absolutePath)
            as PathSecurityService.ValidatedRoot.Ok
        // Four parent steps climb above the temporary root, so the joined path leaves it and is
        // refused with the same PATH_ESCAPE code as an absolute input.
        val r = PathSecurityService().resolveInside(root.root, "../../../../etc/passwd")
        assertTrue(r is PathSecurityService.PathSecurityResult.Failure)
        assertEquals("PATH_ESCAPE", (r as PathSecurityService.PathSecurityResult.Failure).code)
    }

    @Test
    fun resolve_inside_accepts_safe_relative_path() {
        val root = PathSecurityService().validateRoot(goodDir.absolutePath)
            as PathSecurityService.ValidatedRoot.Ok
        val r = PathSecurityService().resolveInside(root.root, "records/mt-1.md")
        assertTrue(r is PathSecurityService.PathSecurityResult.Ok)
        val resolved = (r as PathSecurityService.PathSecurityResult.Ok).path
        // Containment check: the resolved path must begin with the root.
        assertTrue(resolved.startsWith(root.root))
    }
}
