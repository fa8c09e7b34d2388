/*
 * Scans every Kotlin file under the host's main source tree for markers of license signing seeds
 * or private keys. The test fails and lists every hit, so such material in host source surfaces
 * here.
 */
package app.host.license

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HostLicensePrivateMaterialTest {
    @Test
    fun host_source_contains_no_license_signing_seed_or_private_key_material() {
        val sourceRoot = findHostMainSource()
        val prohibited = listOf(
            "CP_LICENSE_SIGNING_SEED",
            "EdECPrivateKeySpec",
            "fromSeedAndPublic",
            "licenseSigningSeed",
            "licensePrivateKey",
        )
        val observed = mutableListOf<String>()

        Files.walk(sourceRoot).use { paths ->
            paths
                .filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".kt") }
                .forEach { path ->
                    val text = Files.readString(path)
                    // Each marker found is recorded with the file's relative path, so one file can
                    // add several entries.
                    prohibited
                        .filter(text::contains)
                        .forEach { marker -> observed += "${sourceRoot.relativize(path)}:$marker" }
                }
        }
        assertTrue(observed.isEmpty(), "host source must not contain signing material: $observed")
    }

    /**
     * Walks up from the working directory. At each level it checks the services/host path before a
     * local src/main/kotlin, so the test runs from either location. It fails once past the
     * filesystem root.
     */
    private fun findHostMainSource(): Path {
        var directory: Path? = Path.of("").toAbsolutePath()
        while (directory != null) {
            val candidate = directory.resolve("services/host/src/main/kotlin")
            if (Files.isDirectory(candidate)) return candidate
            val local = directory.resolve("src/main/kotlin")
            if (Files.isDirectory(local)) return local
            directory = directory.parent
        }
        error("could not locate services/host/src/main/kotlin")
    }
}
