/*
 * Checks HostedAccountProxyAllowlist.allows by crossing every AssessmentPortalProxyMethod entry
 * with the four call-admission paths, expecting only POST on the exact paths and refusal
 * everywhere else.
 */
package app.host.account

import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HostedAccountCallAdmissionAllowlistTest {
    /**
     * Yields "/entitlement-gate/call-admission/reserve" and its three siblings, shared by both
     * tests.
     */
    private val paths = listOf("reserve", "begin", "settle", "release-unused")
        .map { "/entitlement-gate/call-admission/$it" }

    @Test
    fun four_accepted_customer_actions_permit_only_POST() {
        paths.forEach { path ->
            AssessmentPortalProxyMethod.entries.forEach { method ->
                if (method == AssessmentPortalProxyMethod.POST) {
                    assertTrue(HostedAccountProxyAllowlist.allows(method, path), "$method $path")
                } else {
                    assertFalse(HostedAccountProxyAllowlist.allows(method, path), "$method $path")
                }
            }
        }
    }

    @Test
    fun actions_reject_extra_segments_queries_fragments_and_encoded_or_malformed_paths() {
        // Eight variants per path give 32 candidates.
        val candidates = paths.flatMap { path ->
            listOf(
                "$path/",
                "$path/extra",
                "$path?tenantId=tenant-other",
                "$path?",
                "$path#fragment",
                path.removePrefix("/"),
                "/$path",
                path.replace("call-admission", "call%2Dadmission")
            )
        }
        // The bare prefix, "release" and a prefixed route show matching must be exact, not prefix
        // or suffix based.
        val invalid = candidates + listOf(
            "/entitlement-gate/call-admission",
            "/entitlement-gate/call-admission/unknown",
            "/entitlement-gate/call-admission/release",
            "/founder-hq/entitlement-gate/call-admission/reserve"
        )

        invalid.forEach { path ->
            AssessmentPortalProxyMethod.entries.forEach { method ->
                assertFalse(HostedAccountProxyAllowlist.allows(method, path), "$method $path")
            }
        }
    }
}
