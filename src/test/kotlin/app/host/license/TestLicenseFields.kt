/*
 * Test license values whose expiry, grace-end and hard-stop times derive from the issue time and
 * day counts, so overriding one input shifts the times computed from it.
 */
package app.host.license

/**
 * With defaults, expiry is 1,000,000 + 14 × 86,400,000 = 1,210,600,000 ms, and grace and hard stop
 * both land at 2,420,200,000; an explicit expiresAtMillis moves grace but not hard stop.
 */
data class TestLicenseFields(
    val licenseId: String = "lic-test",
    val accountId: String = "account-a",
    val tenantId: String = "tenant-a",
    val deviceId: String? = "device-a",
    val planKey: String? = "plan-paid",
    val moduleKeys: List<String> = listOf("module-paid", "module-extra"),
    val entitlementVersion: String = "ent-v1",
    val validityDays: Long = 14,
    val offlineGraceDays: Long = 14,
    val hardStopDays: Long = 28,
    val issuedAtMillis: Long = 1_000_000L,
    val expiresAtMillis: Long = issuedAtMillis + validityDays * 86_400_000L,
    val graceUntilMillis: Long = expiresAtMillis + offlineGraceDays * 86_400_000L,
    val hardStopAtMillis: Long = issuedAtMillis + hardStopDays * 86_400_000L,
)
