/*
 * Checks that resolving a customer principal on one request writes audit rows for tenant "biz-1"
 * and that those rows hold no token strings. A fake authority allowing only "biz-1", a coordinator
 * over an authenticated store and an audit service on a fresh temp database are wired into the
 * resolver before the probe app is installed. Only after the GET returns is the audit table read.
 */
package app.host.account

import app.host.account.NativeCustomerPrincipalPropagationTest.FakeAuthority
import app.host.persistence.Database
import app.host.security.SecurityAuditService
import io.ktor.client.request.get
import io.ktor.server.testing.ApplicationTestBuilder
import java.nio.file.Files
import kotlin.test.assertFalse
import kotlin.test.assertTrue

internal class AuditRowsProbe(
    private val test: NativeCustomerPrincipalPropagationTest
) {
    suspend operator fun invoke(testApplication: ApplicationTestBuilder) {
        val authority = FakeAuthority(test.ok(test.tenant("biz-1")), allowedTenantIds = setOf("biz-1"))
        val coordinator = test.coordinator(test.authenticatedStore())
        // A new temp directory per run keeps the database empty, so every row read later came from
        // this request.
        val database = Database.open(
            "${Files.createTempDirectory("colter-native-principal")}/app.db"
        )
        val audit = SecurityAuditService({ database.withConnection { it } })
        val resolver = NativeCustomerPrincipalResolver(
            authority,
            coordinator::currentApplicationSessionGeneration,
            audit = audit,
            userId = "sec-test"
        )
        testApplication.application {
            test.echoPrincipalApp(this, coordinator, resolver)
        }

        // The response is ignored; only the audit rows this call leaves behind are checked.
        testApplication.client.get("/api/probe")

        val rows = audit.listForTenant("biz-1")
        assertTrue(rows.isNotEmpty())
        // Each row becomes userId|tenantId|detail|target, so the substring checks below search
        // every row's fields at once.
        val joined = rows.joinToString {
            "${it.userId}|${it.tenantId}|${it.detail}|${it.target}"
        }
        assertTrue(joined.contains("account") && joined.contains("biz-1"))
        // Audit rows must never carry token material.
        assertFalse(
            joined.contains("synthetic-access") ||
                joined.contains("synthetic-refresh") ||
                joined.contains("synthetic-id")
        )
    }
}
