/*
 * A read-only fake for CI preflight. Each of the three read capabilities yields a single row, and
 * `ci_configuration.read` also carries `zeroCashRunnerRouting`, taken from the `routing` ref when
 * called. Any other capability, including writes, fails the test.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlinx.serialization.encodeToString

private class DeliveryProvidersTest16Gateway(
    val run: DeliveryRun,
    val test: DeliveryProvidersTest,
    val routing: Ref.ObjectRef<String>,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        key: String?,
    ): DeliveryProviderPage {
        // Here the repository is reported as private (`"true"`), unlike the public fixtures
        // elsewhere.
        val value = when (capability) {
            "github.repository.read" -> mapOf(
                    "fullName" to "ExampleOrg/example-repo",
                    "private" to "true",
                    "defaultBranch" to "main",
                )
            "github.commits.read" -> mapOf("sha" to run.mission.sourceBaseSha)
            "github.ci_configuration.read" -> mapOf(
                    "workflowSourceSha" to run.mission.sourceBaseSha,
                    "workflowBlobs" to deliveryJson.encodeToString(test.workflowBlobs),
                    "zeroCashRunnerRouting" to routing.element,
                )
            else -> error("CI preflight must not perform writes")
        }
        // Wrapping the page once here lets each branch build only its row.
        return DeliveryProviderPage(listOf(value), null, false)
    }
}
