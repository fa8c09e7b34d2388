/*
 * Runs the writer set for the fixture's plan and returns its progress.
 */
package app.host.delivery

import app.host.delivery.DeliverySerializedWritersTest.Fixture

private class ControlPlaneOperation(private val writers: DeliverySerializedWriters, private val f: Fixture) {
    suspend operator fun invoke(): DeliveryWriterProgress {
        return writers.run(f.plan)
    }
}
