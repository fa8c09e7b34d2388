/*
 * Runs the same fixture plan on the restored writer and returns its progress.
 */
package app.host.delivery

internal suspend fun nextOperation(
    restored: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = restored.run(f.plan)
