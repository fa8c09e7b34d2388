/*
 * Runs the fixture's plan through the restored writers and returns their progress.
 */
package app.host.delivery

private suspend fun secondRun(
    restored: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = restored.run(f.plan)
