/*
 * Runs the restored writers for the fixture's plan and returns their progress.
 */
package app.host.delivery

private suspend fun runDeliveryWriterOperation(
    restored: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = restored.run(f.plan)
