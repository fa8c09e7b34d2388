/*
 * Runs the fixture's plan through the serialized writers and returns its progress; scope is
 * unused.
 */
package app.host.delivery

import kotlinx.coroutines.CoroutineScope

internal class RunWriterPlan(
    private val writer: DeliverySerializedWriters,
    private val f: DeliverySerializedWritersTest.Fixture,
) {
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterProgress = writer.run(f.plan)
}
