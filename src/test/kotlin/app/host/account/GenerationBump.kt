/*
 * Overwrites the shared generation ref with 2, seen by other holders.
 */
package app.host.account

import kotlin.jvm.internal.Ref

internal class GenerationBump(
    private val generation: Ref.LongRef,
) {
    suspend fun run() {
        generation.element = 2L
    }
}
