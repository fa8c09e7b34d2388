/*
 * Presents the receiver map as a one-argument function from a String key to Instant?, returning
 * null for keys the map lacks.
 */
package app.host.delivery

import java.time.Instant
import kotlin.jvm.internal.FunctionReferenceImpl

private class DeliveryBaselineSourceTest5(receiver: Any?) : FunctionReferenceImpl(1, receiver, java.util.Map::class.java, "get", "get(Ljava/lang/Object;)Ljava/lang/Object;", 0), (String) -> Instant? {
    override operator fun invoke(p0: String): Instant? {
        return (this.receiver as java.util.Map<Any?, Any?>)[p0] as java.time.Instant?
    }
}
