/*
 * A fake gateway in which pull-request creation is always refused. `pull_requests.read` reports an
 * existing pull request whose head SHA is read from the `head` ref at call time, so a test can
 * change it between calls. `creates` counts the refused create attempts. `commits.read` returns a
 * fixed 40-character run of `a`, and the CI configuration read returns the approved workflow
 * blobs. Any unlisted capability fails.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlinx.serialization.encodeToString

private class DeliveryProvidersTest11Gateway(
    val run: DeliveryRun,
    val test: DeliveryProvidersTest,
    val head: Ref.ObjectRef<String>,
    val creates: Ref.IntRef,
) : DeliveryCapabilityGateway {
    override suspend fun invoke(
        capability: String,
        input: Map<String, String>,
        key: String?,
    ): DeliveryProviderPage = when (capability) {
        "github.repository.read" -> DeliveryProviderPage(
                    listOf(
                        mapOf(
                            "fullName" to "ExampleOrg/example-repo",
                            "private" to "false",
                            "defaultBranch" to "main",
                        ),
                    ),
                    null,
                    false,
                )
        "github.commits.read" -> DeliveryProviderPage(listOf(mapOf("sha" to "a".repeat(40))), null, false)
        "github.ci_configuration.read" -> {
            // This requires the caller to request CI configuration at the mission's base SHA, not
            // at any other commit.
            assertEquals(run.mission.sourceBaseSha, input["sourceSha"])
            DeliveryProviderPage(
                        listOf(
                            mapOf(
                                "workflowSourceSha" to run.mission.sourceBaseSha,
                                "workflowBlobs" to deliveryJson.encodeToString(
                                    test.workflowBlobs,
                                ),
                            ),
                        ),
                        null,
                        false,
                    )
        }
        "github.pull_requests.create" -> {
            // The counter is raised before the throw, so each attempt is recorded even though
            // every call ends in `IllegalStateException`.
            creates.element += 1
            error("Duplicate PR denied")
        }
        "github.pull_requests.read" -> DeliveryProviderPage(
            listOf(
                mapOf(
                    "headBranch" to run.mission.branch,
                    "baseBranch" to "main",
                    "headSha" to head.element,
                    "number" to "12",
                    "url" to "https://github.com/ExampleOrg/example-repo/pull/12",
                ),
            ),
            null,
            false,
        )
        else -> error("Unexpected controlled fixture capability")
    }
}
