/*
 * Tests FounderHqCompanySettingsService against a real database file in a temp directory, with a
 * tenant membership repository and a security audit service sharing that database. Each test seeds
 * the founder tenant when it needs one, then loads or updates the display name and checks the
 * version, the error status and the audit trail. The cases cover a missing tenant, an update that
 * moves the version from 1 to 2, a stale version rejected with 409, rollback when the audit table
 * is gone, and reopening the same file.
 */
package app.host.account

import app.host.persistence.Database
import app.host.persistence.TenantMembershipRepository
import app.host.security.AuditResult
import app.host.security.SecurityAuditService
import app.host.security.SecurityAuditType
import app.shared.domain.ProvisionedTenant
import app.shared.domain.ProvisionedTenantStatus
import java.io.File
import kotlin.io.createTempDir
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.datetime.Clock
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class FounderHqCompanySettingsServiceTest {
  /**
   * Fields are created per test instance, so under JUnit's default lifecycle each test gets its
   * own directory and database file.
   */
  private val tempDir: File = createTempDir("brightfield-founder-settings")
  private val db: Database = Database.open(tempDir.absolutePath + "/app.db")
  private val memberships: TenantMembershipRepository = TenantMembershipRepository(db)
  private val audit: SecurityAuditService = SecurityAuditService(db)
  private val service: FounderHqCompanySettingsService = FounderHqCompanySettingsService(memberships, audit)

  @AfterEach
  fun tearDown() {
    db.close()
    tempDir.delete()
  }

  /**
   * load finds this tenant and reports its external id colter-hq as tenantId.
   */
  private fun seedFounderTenant(displayName: String = "Brightfield HQ") {
    memberships.upsertTenant(
      ProvisionedTenant(
        externalId = "colter-hq",
        name = displayName,
        entraTenantId = "entra-brightfield-hq",
        createdAt = Clock.System.now(),
        status = ProvisionedTenantStatus.ACTIVE,
      )
    )
  }

  @Test
  fun `load returns not found when founder tenant is absent`() {
    // runCatching turns the thrown exception into a value, so its type, status and code can be
    // checked.
    val e = runCatching { service.load() }.exceptionOrNull()
    assertIs<FounderHqCompanySettingsException.NotFound>(e)
    assertEquals(404, e.status)
    assertEquals("NOT_FOUND", e.code)
  }

  @Test
  fun `load and update display name round trip with optimistic version and audit`() {
    seedFounderTenant(displayName = "Brightfield HQ")

    val initial = service.load()
    assertEquals("colter-hq", initial.tenantId)
    assertEquals(null, initial.legalName)
    assertEquals("Brightfield HQ", initial.displayName)
    // A freshly seeded tenant starts at version 1 with no legal name.
    assertEquals(1L, initial.version)

    val updated = service.updateDisplayName(
      expectedVersion = initial.version,
      displayName = "Brightfield Executive Office",
      userId = "staff-operator",
    )
    assertEquals("Brightfield Executive Office", updated.displayName)
    // Each successful update raises the version by one, here from 1 to 2.
    assertEquals(2L, updated.version)

    val reloaded = service.load()
    assertEquals("Brightfield Executive Office", reloaded.displayName)
    assertEquals(2L, reloaded.version)

    val rows = audit.listForTenant("colter-hq")
    val audited = rows.any {
      it.type == SecurityAuditType.ACTION_EXECUTION &&
        it.result == AuditResult.SUCCESS &&
        it.userId == "staff-operator" &&
        it.actionType == "FOUNDER_HQ_COMPANY_SETTINGS_DISPLAY_NAME_UPDATED"
    }
    assertTrue(audited, "display-name update must be audited")
  }

  @Test
  fun `update rejects stale optimistic version`() {
    seedFounderTenant(displayName = "Brightfield HQ")
    // This first update succeeds and moves the version to 2, so the next call's expected version
    // of 1 is stale.
    service.updateDisplayName(
      expectedVersion = 1L,
      displayName = "Brightfield Executive Office",
      userId = "staff-operator",
    )

    val e = runCatching {
      service.updateDisplayName(
        expectedVersion = 1L,
        displayName = "Conflicting Name",
        userId = "staff-operator",
      )
    }.exceptionOrNull()

    assertIs<FounderHqCompanySettingsException.VersionConflict>(e)
    assertEquals(409, e.status)
    assertEquals("CONFLICT", e.code)
  }

  @Test
  fun `update rolls back when audit write fails`() {
    seedFounderTenant(displayName = "Brightfield HQ")
    // Dropping the audit table makes the audit write inside the update fail.
    db.withConnection { it.createStatement().use { stmt -> stmt.execute("DROP TABLE security_audit_event") } }

    assertFails {
      service.updateDisplayName(
        expectedVersion = 1L,
        displayName = "Should Not Persist",
        userId = "staff-operator",
      )
    }

    // An unchanged name, version and legal name show that the settings write was rolled back
    // together with the failed audit.
    val reloaded = service.load()
    assertEquals("Brightfield HQ", reloaded.displayName)
    assertEquals(1L, reloaded.version)
    assertEquals(null, reloaded.legalName)
  }

  @Test
  fun `founder settings schema migration remains idempotent on reopen`() {
    seedFounderTenant(displayName = "Brightfield HQ")
    // Closed before reopening, so the schema migration runs again over tables that already exist;
    // load must still see the seeded row at version 1.
    db.close()

    val reopened = Database.open(tempDir.absolutePath + "/app.db")
    try {
      val repo = TenantMembershipRepository(reopened)
      val auditService = SecurityAuditService(reopened)
      val reopenedService = FounderHqCompanySettingsService(repo, auditService)
      val loaded = reopenedService.load()
      assertEquals("colter-hq", loaded.tenantId)
      assertEquals("Brightfield HQ", loaded.displayName)
      assertEquals(1L, loaded.version)
    } finally {
      reopened.close()
    }
  }
}
