/*
 * A receive callback that throws IllegalStateException through error() whenever it is invoked, so
 * running with a changed index fails.
 */
package app.host.delivery

internal class ReceiveUnreachable : suspend (
    DeliveryNativeWorkerRequest,
    DeliveryNativeWorkerAdmission,
) -> DeliveryWriterRelease {
    override suspend fun invoke(
        request: DeliveryNativeWorkerRequest,
        admission: DeliveryNativeWorkerAdmission,
    ): DeliveryWriterRelease = error("A changed index cannot execute")
}
