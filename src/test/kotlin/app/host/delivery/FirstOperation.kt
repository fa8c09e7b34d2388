/*
 * Runs the fixture's plan on the first writer and returns the reported progress.
 */
package app.host.delivery

internal suspend fun firstOperation(
    first: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = first.run(f.plan)
