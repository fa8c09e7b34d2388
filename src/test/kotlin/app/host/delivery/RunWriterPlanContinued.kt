/*
 * Behaves like RunWriterPlan: it calls writer.run on the fixture's plan, ignores scope, and
 * returns the resulting progress.
 */
package app.host.delivery

import kotlinx.coroutines.CoroutineScope

internal class RunWriterPlanContinued(
    private val writer: DeliverySerializedWriters,
    private val f: DeliverySerializedWritersTest.Fixture,
) {
    suspend operator fun invoke(scope: CoroutineScope): DeliveryWriterProgress = writer.run(f.plan)
}
