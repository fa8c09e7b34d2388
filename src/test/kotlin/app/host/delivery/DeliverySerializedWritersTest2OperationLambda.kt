/*
 * Runs the given writer over the fixture's plan and returns its result.
 */
package app.host.delivery

internal suspend fun deliverySerializedWritersTest2OperationLambda(
    writer: DeliverySerializedWriters,
    f: DeliverySerializedWritersTest.Fixture,
) = writer.run(f.plan)
