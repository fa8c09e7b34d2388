/*
 * Skips tests, rather than failing them, when the host lacks what they need: macOS with an
 * executable sandbox-exec, or a specific mounted volume directory.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path

import org.junit.jupiter.api.Assumptions

fun assumeMacNativeSandbox() {
    Assumptions.assumeTrue(
        System.getProperty("os.name").startsWith("Mac") && Files.isExecutable(Path.of("/usr/bin/sandbox-exec"))
    ) {
        "macOS sandbox-exec is required for native confinement tests"
    }
}

/**
 * Only checks that the directory exists.
 */
fun assumeColterDriveBoundary() {
    Assumptions.assumeTrue(Files.isDirectory(Path.of("/Volumes/Colter " + "Drive/Colter"))) {
        "Colter Drive persistence boundary is required by the standalone delivery CLI"
    }
}
