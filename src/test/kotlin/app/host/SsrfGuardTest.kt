/*
 * Checks that SsrfGuard.validate classifies a URL string as Allowed or Rejected, and that a
 * rejection's reason names the cause: the scheme, the host, a private or loopback address, or a
 * failed lookup. The localProviderMode flag is the one switch in play. With it on, loopback
 * targets pass; with it off, the same URLs are refused. Some cases need a real DNS lookup, so
 * results depend on the resolver of the machine running the tests.
 */
package app.host

import app.host.model.ssrf.SsrfGuard
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class SsrfGuardTest {

    @Test
    fun rejects_file_scheme() {
        val r = SsrfGuard.validate("file:///etc/passwd", localProviderMode = false)
        val rejected = assertIs<SsrfGuard.Result.Rejected>(r)
        // The reason text is part of what is checked: a file URL must be refused with a message
        // containing "scheme", not just refused.
        assertTrue(rejected.reason.contains("scheme"), "reason should mention scheme: ${rejected.reason}")
    }

    @Test
    fun rejects_ftp_scheme() {
        val r = SsrfGuard.validate("ftp://example.com/x", localProviderMode = false)
        assertIs<SsrfGuard.Result.Rejected>(r)
    }

    @Test
    fun rejects_missing_host() {
        // The triple slash leaves the authority empty, so there is no host to check and the reason
        // must mention "host".
        val r = SsrfGuard.validate("http:///path", localProviderMode = false)
        val rejected = assertIs<SsrfGuard.Result.Rejected>(r)
        assertTrue(rejected.reason.contains("host"))
    }

    @Test
    fun rejects_null_byte_in_host() {
        // A NUL character is embedded inside the host name; only the rejection is asserted, not
        // its wording.
        val r = SsrfGuard.validate("http://exa\u0000mple.com/", localProviderMode = false)
        assertIs<SsrfGuard.Result.Rejected>(r)
    }

    @Test
    fun allows_localhost_for_local_provider() {
        // This URL is the same one that blocks_localhost_for_cloud_provider expects to be
        // rejected, so localProviderMode alone decides the outcome.
        val r = SsrfGuard.validate("http://localhost:11434", localProviderMode = true)
        assertIs<SsrfGuard.Result.Allowed>(r)
    }

    @Test
    fun allows_loopback_ip_for_local_provider() {
        val r = SsrfGuard.validate("http://127.0.0.1:11434", localProviderMode = true)
        assertIs<SsrfGuard.Result.Allowed>(r)
    }

    @Test
    fun blocks_localhost_for_cloud_provider() {
        val r = SsrfGuard.validate("http://localhost:11434", localProviderMode = false)
        val rejected = assertIs<SsrfGuard.Result.Rejected>(r)
        // "private/loopback" contains both other words, so in effect this accepts any reason
        // containing "loopback" or "private".
        assertTrue(
            rejected.reason.contains("private/loopback") ||
                rejected.reason.contains("loopback") ||
                rejected.reason.contains("private"),
        )
    }

    @Test
    fun blocks_loopback_ip_for_cloud_provider() {
        val r = SsrfGuard.validate("http://127.0.0.1", localProviderMode = false)
        assertIs<SsrfGuard.Result.Rejected>(r)
    }

    @Test
    fun blocks_private_network_for_cloud_provider() {
        val r = SsrfGuard.validate("http://192.168.1.5", localProviderMode = false)
        assertIs<SsrfGuard.Result.Rejected>(r)
    }

    @Test
    fun rejects_unresolvable_host() {
        val r = SsrfGuard.validate("https://definitely-not-a-real-host-xyz.invalid", localProviderMode = false)
        val rejected = assertIs<SsrfGuard.Result.Rejected>(r)
        assertTrue(
            rejected.reason.contains("could not be resolved"),
            "unresolvable host must fail closed: ${rejected.reason}",
        )
    }

    @Test
    fun allows_public_https_for_cloud_provider() {
        // The outcome depends on live DNS, so either result can pass; a rejection passes only if
        // it cites a private address or a failed lookup, and any other reason, such as scheme or
        // host, fails the test.
        when (val r = SsrfGuard.validate("https://api.contoso.com/v1", localProviderMode = false)) {
            is SsrfGuard.Result.Allowed -> Unit
            is SsrfGuard.Result.Rejected -> assertTrue(
                r.reason.contains("private/loopback") || r.reason.contains("loopback") || r.reason.contains("private") || r.reason.contains("could not be resolved"),
                "public endpoint should only be rejected for private resolution or DNS failure, not: ${r.reason}",
            )
        }
    }

    @Test
    fun rejects_unresolvable_host_fail_closed() {
        val r = SsrfGuard.validate("https://this-host-shall-not-resolve.invalid.tld/", localProviderMode = false)
        val rejected = assertIs<SsrfGuard.Result.Rejected>(r)
        assertTrue(
            rejected.reason.contains("could not be resolved"),
            "unresolvable host must fail closed: ${rejected.reason}",
        )
    }

    @Test
    fun rejects_unresolvable_host_even_for_local_provider() {
        // Local mode relaxes only the loopback rule; an unresolvable name is still refused with
        // the lookup-failure reason.
        val r = SsrfGuard.validate("https://this-host-shall-not-resolve.invalid.tld/", localProviderMode = true)
        val rejected = assertIs<SsrfGuard.Result.Rejected>(r)
        assertTrue(
            rejected.reason.contains("could not be resolved"),
            "unresolvable host must fail closed even for local provider: ${rejected.reason}",
        )
    }
}
