/*
 * Runs the fixture's plan through the given writers and returns the progress.
 */
package app.host.delivery

suspend fun runFixturePlanAt44(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
): DeliveryWriterProgress =
    writer.run(f.plan)
