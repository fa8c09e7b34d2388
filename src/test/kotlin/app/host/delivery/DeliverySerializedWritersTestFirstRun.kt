/*
 * Runs the fixture's plan through the given writers and returns the resulting progress.
 */
package app.host.delivery

private suspend fun firstRun(
    writers: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress = writers.run(f.plan)
