/*
 * Runs a Ktor test application with its coroutines confined to one thread.
 */
package app.host.security

import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.runTestApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [runTestApplication] on a single-threaded view of [Dispatchers.Default].
 */
suspend fun testApplicationWithLongerLimit(block: suspend ApplicationTestBuilder.() -> Unit) {
    // `limitedParallelism(1)` lets at most one coroutine of this view run at a time.
    withContext(Dispatchers.Default.limitedParallelism(1)) {
        runTestApplication(block = block)
    }
}
