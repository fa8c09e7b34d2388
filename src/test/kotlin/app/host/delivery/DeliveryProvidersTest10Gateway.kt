/*
 * A fake gateway for pull-request delivery that serves fixed GitHub read rows and records one
 * pull-request creation. Shared state flows through the two refs: `created` holds the map built by
 * `pull_requests.create`, and `writes` counts create calls. Because of that, order matters. A
 * `pull_requests.read` made before the create returns an empty page, and one made after returns
 * the created row. Any unlisted capability fails the test through `error`.
 */
package app.host.delivery

import kotlin.jvm.internal.Ref
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.encodeToString

private class DeliveryProvidersTest10Gateway(
    val run: DeliveryRun,
    val test: DeliveryProvidersTest,
    val created: Ref.ObjectRef<Map<String, String>?>,
    val writes: Ref.IntRef,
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
        "github.commits.read" -> DeliveryProviderPage(
                    listOf(mapOf("sha" to run.mission.sourceBaseSha)),
                    null,
                    false,
                )
        "github.ci_configuration.read" -> DeliveryProviderPage(
                    listOf(
                        mapOf(
                            "workflowSourceSha" to run.mission.sourceBaseSha,
                            "workflowBlobs" to deliveryJson.encodeToString(test.workflowBlobs),
                        ),
                    ),
                    null,
                    false,
                )
        "github.pull_requests.create" -> {
            // The input must equal exactly what `deliveryPullRequestInput` builds for this run, so
            // any change to that payload fails here.
            assertEquals(deliveryPullRequestInput(run), input)
            // A null key fails too, because `null == true` is false.
            assertTrue(key?.startsWith("delivery-pr-") == true)
            // The count rises only after both assertions pass, so it counts accepted creates, not
            // rejected ones.
            writes.element += 1
            // `checkNotNull` throws when the run has no `sourceFinalSha`, so create must come
            // after the final SHA is set. Storing the map in `created` makes it the row that later
            // reads return.
            val pullRequest = mapOf(
                "headBranch" to run.mission.branch,
                "baseBranch" to "main",
                "headSha" to checkNotNull(run.sourceFinalSha),
                "number" to "12",
                "url" to "https://github.com/ExampleOrg/example-repo/pull/12",
            ).also { created.element = it }
            DeliveryProviderPage(listOf(pullRequest), null, false)
        }
        "github.pull_requests.read" -> DeliveryProviderPage(
                    listOfNotNull(created.element),
                    null,
                    false,
                )
        else -> error("Unexpected controlled PR fixture capability")
    }
}
