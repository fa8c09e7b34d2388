/*
 * Drives AzureContextGuard.authorize with one allowed tenant and one allowed subscription, and
 * checks each outcome by its result type. Allowed must echo back both ids and the guard's config
 * directory. Each Denied case is told apart only by a substring of its reason. Cases cover
 * hard-denied references in either id, ids off the allow-lists, null and blank ids, and the static
 * resolveConfigDir helper that builds the isolated directory from a given home path.
 */
package app.host.security

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * Security-critical regression tests for Azure Entra tenant/subscription isolation.
 *
 * These lock down the policy:
 *   - EROAD tenant/subscription/resource references → hard-deny
 *   - Non-allow-listed tenant → deny
 *   - Non-allow-listed subscription → deny
 *   - Missing context → fail-closed deny
 *   - Allowed Colter context → allow, with correct isolated config dir
 */
class AzureContextGuardTest {

    /**
     * The same path is handed to the guard and expected back unchanged in Allowed.configDir. The
     * check compares File values, so nothing needs to exist on disk.
     */
    private val configDir = File(System.getProperty("user.home"), ".azure-colter")

    /**
     * Single-entry allow-lists make every other id a mismatch. Each deny test changes exactly one
     * id and keeps the other one allowed.
     */
    private val guard = AzureContextGuard(
        configDir = configDir,
        allowedTenantIds = setOf("colter-entra-tenant-id"),
        allowedSubscriptionIds = setOf("colter-subscription-id"),
    )

    // ── ALLOWED cases ──────────────────────────────────────────────────

    @Test
    fun `ALLOWED tenant and subscription match allow-list`() {
        val result = guard.authorize(
            tenantId = "colter-entra-tenant-id",
            subscriptionId = "colter-subscription-id",
        )
        val allowed = assertIs<AzureContextGuard.Result.Allowed>(result)
        assertEquals("colter-entra-tenant-id", allowed.tenantId)
        assertEquals("colter-subscription-id", allowed.subscriptionId)
        assertEquals(configDir, allowed.configDir)
    }

    // ── EROAD cases — absolute deny ────────────────────────────────────

    @Test
    fun `EROAD tenant absolutely denied`() {
        // This tenant is also off the allow-list, yet the reason must carry the hard-deny wording.
        // So the hard-deny check has to supply the reason ahead of the allow-list check.
        val result = guard.authorize(
            tenantId = "eroad-tenant",
            subscriptionId = "colter-subscription-id",
        )
        val denied = assertIs<AzureContextGuard.Result.Denied>(result)
        assertTrue(denied.reason.contains("EROAD"))
    }

    @Test
    fun `EROAD subscription absolutely denied`() {
        val result = guard.authorize(
            tenantId = "colter-entra-tenant-id",
            subscriptionId = "eramsprod-sub",
        )
        val denied = assertIs<AzureContextGuard.Result.Denied>(result)
        assertTrue(denied.reason.contains("EROAD"))
    }

    // ── Unauthorized — not on allow-list ───────────────────────────────

    @Test
    fun `UNAUTHORIZED tenant outside allow-list denied`() {
        // Here the reason must mention the allow-list, which separates a plain mismatch from the
        // hard-deny path.
        val result = guard.authorize(
            tenantId = "some-other-tenant",
            subscriptionId = "colter-subscription-id",
        )
        val denied = assertIs<AzureContextGuard.Result.Denied>(result)
        assertTrue(denied.reason.contains("allow-list"))
    }

    @Test
    fun `UNAUTHORIZED subscription outside allow-list denied`() {
        val result = guard.authorize(
            tenantId = "colter-entra-tenant-id",
            subscriptionId = "some-other-sub",
        )
        val denied = assertIs<AzureContextGuard.Result.Denied>(result)
        assertTrue(denied.reason.contains("allow-list"))
    }

    // ── Missing / null — fail closed ───────────────────────────────────

    @Test
    fun `MISSING tenant id denied fail-closed`() {
        // A null id gets its own required-id wording rather than falling through to the allow-list
        // reason.
        val result = guard.authorize(
            tenantId = null,
            subscriptionId = "colter-subscription-id",
        )
        val denied = assertIs<AzureContextGuard.Result.Denied>(result)
        assertTrue(denied.reason.contains("tenant id required"))
    }

    @Test
    fun `MISSING subscription id denied fail-closed`() {
        val result = guard.authorize(
            tenantId = "colter-entra-tenant-id",
            subscriptionId = null,
        )
        val denied = assertIs<AzureContextGuard.Result.Denied>(result)
        assertTrue(denied.reason.contains("subscription id required"))
    }

    @Test
    fun `BLANK tenant id denied fail-closed`() {
        // The tenant is whitespace only. Only the Denied type is asserted, so any reason wording
        // passes.
        val result = guard.authorize(
            tenantId = "   ",
            subscriptionId = "colter-subscription-id",
        )
        assertIs<AzureContextGuard.Result.Denied>(result)
    }

    // ── EROAD resource pattern in tenant — also caught ────────────────

    @Test
    fun `EROAD resource pattern in tenant denied`() {
        // A tenant id carrying an EROAD resource pattern must be denied.
        val result = guard.authorize(
            tenantId = "eroad-resource-group",  // crafted tenant with EROAD pattern
            subscriptionId = "colter-subscription-id",
        )
        val denied = assertIs<AzureContextGuard.Result.Denied>(result)
        assertTrue(denied.reason.contains("EROAD"))
    }

    // ── AZURE_CONFIG_DIR isolation ─────────────────────────────────────

    @Test
    fun `CONFIG_DIR isolated from host default`() {
        val hostHome = "/tmp/fake-home"
        // A fake home path keeps the check independent of the machine's real user.home. The
        // expected result is that home joined with the isolated directory name.
        val dir = AzureContextGuard.resolveConfigDir(hostHome)
        assertEquals(File("/tmp/fake-home/.azure-colter"), dir)
        AzureContextGuard.resolveConfigDir(hostHome)
        // Must NOT be ~/.azure
        assertTrue(dir.name == ".azure-colter")
    }
}
