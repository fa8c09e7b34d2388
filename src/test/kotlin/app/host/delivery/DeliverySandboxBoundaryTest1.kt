/*
 * Converts a path to text with Path.toString, as a function object.
 */
package app.host.delivery

import java.nio.file.Path

internal object DeliverySandboxBoundaryTest1 : (Path) -> String {
    override operator fun invoke(path: Path): String = path.toString()
}
