/*
 * Checks that the hosted T-SQL schema builds every table the application relies on once converted
 * to H2 syntax, and that it accepts the SQL its repositories and executive services issue. One
 * test runs the schema migrations in the hosted dialect against a recorder, then replays the T-SQL
 * statements held in tsqlScript on the H2 connection. It compares the result with a fixed list of
 * table names in information_schema. It then drives rows through that single connection: first
 * repository calls, then hand-written inserts and updates per table, and last the Rhys, Juno,
 * Orion, Soren and Axiom services, all built on one hosted Database. Several steps read back state
 * that earlier steps wrote, such as the session status changes, the approval decision and the
 * registered artifacts, so the order of the blocks matters.
 */
package app.host.persistence

import app.host.commercial.JunoDataMode
import app.host.commercial.JunoInteractionIntent
import app.host.commercial.JunoRecordInteractionRequest
import app.host.commercial.JunoRelationshipExecutiveService
import app.host.commercial.OrionDataMode
import app.host.commercial.OrionFactKind
import app.host.commercial.OrionIntelligenceExecutiveService
import app.host.commercial.OrionRecordClaimRequest
import app.host.commercial.RhysDataMode
import app.host.commercial.RhysDraftProposalRequest
import app.host.commercial.RhysRevenueExecutiveService
import app.host.conversation.RealtimeBroadcaster
import app.host.engineering.AxiomTechnologyExecutiveService
import app.host.executive.ExecutionStateService
import app.host.security.SorenConsultRequest
import app.host.security.SorenSecurityExecutiveService
import app.host.security.SorenSecurityPrincipal
import app.host.session.ToolRuntime
import app.shared.domain.Id
import app.shared.domain.TokenBudget
import app.shared.domain.ToolPermissions
import app.shared.domain.WorkItem
import app.shared.domain.WorkItemKind
import app.shared.domain.WorkItemStatus
import java.sql.Connection
import java.sql.SQLException
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Test

/**
 * Applies the hosted T-SQL schema script, normalised to H2 syntax by [normaliseTsqlToH2], to an H2
 * database and round-trips repository SQL against every material table.
 */
class HostedSchemaCompatibilityTest {

    /**
     * The one connection that every statement, repository and service in the test shares, so all
     * writes land in the same H2 database. As a lateinit property, it must be assigned before the
     * test body first reads it, or Kotlin throws on access.
     */
    private lateinit var h2: Connection

    /**
     * One long test rather than many small ones: every block after the DDL depends on the schema
     * applied at its start, and some blocks depend on rows written by earlier blocks.
     */
    @Test
    fun hosted_DDL_applies_and_repository_SQL_round_trips_for_every_material_table() {
        // The pair is destructured so that the migrations can run against recorder while
        // tsqlScript is read afterwards; its entries are only consumed once SchemaMigrations.apply
        // has returned.
        val (recorder, tsqlScript) = newRecorder()
        // Uses the hosted T-SQL dialect rather than H2's own, so the DDL under test is the script
        // the hosted database would receive, not an H2-specific variant.
        SchemaMigrations.apply(recorder, Dialect.HOSTED_TSQL)

        // Render the hosted script to H2 syntax and apply it statement by statement.
        tsqlScript.map(::normaliseTsqlToH2).forEach { h2.createStatement().use { st -> st.execute(it) } }

        // H2 reports unquoted identifiers in upper case in the PUBLIC schema, so each name is
        // lowercased before comparison; for example, TENANT becomes tenant and matches the
        // expected list.
        val h2Tables = h2.createStatement().use { st ->
            st.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC'")
                .use { rs -> buildList { while (rs.next()) add(rs.getString(1).lowercase()) } }
        }
        // Lowercase names of the tables the hosted schema must create; the check runs one way
        // only, so extra tables in H2 do not fail the test, but a missing one does.
        val expectedTables = listOf(
            "tenant", "tenant_principal", "tenant_membership", "session", "audit_event", "workspace",
            "idempotency", "tool_definition", "approval_request", "pending_approval",
            "commit_checkpoint", "conversation", "conversation_member", "conversation_user_state",
            "message",
            "agent_run",
            "provider_management_action",
            "provider_management_action_migration",
            "module_definition", "module_capability",
            "commercial_offer", "commercial_customer", "commercial_tenant", "customer_executive_instance",
            "executive_certificate", "executive_entitlement", "commercial_subscription",
            "operator_authority_record", "temporary_restriction", "external_outreach_freeze",
            "kill_switch_record", "work_item", "executive_evidence", "company_note", "company_decision",
            "company_lesson", "company_contradiction", "company_knowledge_relationship",
            "company_retrieval_receipt", "company_protocol_violation", "company_evolution_proposal",
            "company_knowledge_correction", "company_executive_access_scope",
            "company_source_ingestion",
            "assessment_portal_artifact",
            "company_fact",
            "commercial_decision", "commercial_audit_event", "finance_import_row", "finance_import",
        )
        // Checks each expected table on its own, so the failure message names the first missing
        // table rather than a set difference.
        expectedTables.forEach { table ->
            val recordTable = table.lowercase()
            // The message includes the full list of H2 table names, which shows whether a table is
            // missing outright or was created under an unexpected name after normalisation.
            assertTrue(recordTable in h2Tables, "Hosted schema missing material table: $table (have: $h2Tables)")
        }

        // Repositories built on the hosted dialect must read and write against the applied schema.
        val hosted = Database(h2, Dialect.HOSTED_TSQL, { h2 })
        // These queries read no rows and only prove that the named columns exist; a missing column
        // makes executeQuery throw SQLException, which fails the test. Each result set is closed
        // at once.
        h2.createStatement().use { statement ->
            statement.executeQuery("SELECT mode, quick_chat_configuration, quick_chat_revision FROM conversation").close()
            // Provenance columns on message are checked here because none of the later inserts
            // into message binds them.
            statement.executeQuery("SELECT model_response_provenance, executive_provenance FROM message").close()
        }
        // The repository is built on the hosted dialect, so its SQL text is the hosted form
        // running against the normalised schema.
        with(AgentRunRepository(hosted)) {
            // At this point no agent_run row has been written, so the interruptible query must
            // return an empty list rather than fail.
            assertTrue(findInterruptible().isEmpty())
        }
        // Construction alone is the check: if the constructors throw against this schema, the test
        // fails; nothing is asserted on the object.
        ProviderActionRepository(ProviderRepository(hosted))
        // workspaceId must come back non-blank from the freshly applied schema, before the test
        // writes any conversation rows.
        assertTrue(ConversationRepository(hosted).workspaceId().isNotBlank())
        // As with the provider repositories, the only requirement is that building the runtime on
        // the hosted repository does not throw.
        ToolRuntime(ToolExecutionRepository(hosted), RealtimeBroadcaster())

        // The same repository instance is given to ExecutionStateService and later queried
        // directly, so the reads below see what the service wrote through it.
        val executiveOutputRepository = ExecutiveRepository(hosted)
        val executiveState = ExecutionStateService(executiveOutputRepository)
        // Fixed ids are used so that the assertions below can look up this exact work item and its
        // output by value.
        val workItem = WorkItem(
            id = Id("hosted-output-work"), executiveId = "calder",
            objectiveId = "hosted-output-objective", title = "Assess hosted evidence",
            prompt = "Use only supplied evidence.", status = WorkItemStatus.QUEUED, priority = 1,
            kind = WorkItemKind.ANALYSIS, acceptanceCriteria = listOf("Return governed output."),
            budget = TokenBudget(1_000, 1_000, 2_000), wallClockBudgetMs = 60_000L,
            notBefore = Instant.parse("2026-09-18T09:00:00Z"),
            promptTemplateVersion = "local-v2",
            permissions = ToolPermissions(listOf("read-file")),
            tenantId = "tenant-a",
        )
        // The row must exist before the state service can transition it; the status begins as
        // QUEUED from the WorkItem above.
        executiveOutputRepository.insertWorkItem(workItem)
        // Moves the item out of QUEUED before completion; the output below is timestamped 100 ms
        // after this transition instant.
        executiveState.transition(workItem.id, WorkItemStatus.IN_PROGRESS, Instant.parse("2026-09-18T10:00:00Z"))
        // Completes the work item and writes the executive output in one call; the body is
        // Markdown with an embedded newline, so the round-trip also covers multi-line text.
        executiveState.completeWithExecutiveOutput(
            workItem.id,
            ExecutiveOutputWrite(
                tenantId = "tenant-a", runId = Id("hosted-output-run"),
                body = "# Decision\nRetain the evidence gate.", schemaId = "executive-v2-markdown-v1",
                createdAt = Instant.parse("2026-09-18T10:00:00.100Z"), contextSchemaVersion = 1,
            ),
        )
        // single() requires exactly one output row for tenant-a and executive calder; zero or two
        // rows would throw and fail the test.
        val hostedOutput = executiveOutputRepository.loadExecutiveOutputRowsForTenant("tenant-a", "calder").single()
        assertEquals("hosted-output-work", hostedOutput.workItemId)
        assertEquals("# Decision\nRetain the evidence gate.", hostedOutput.body)
        // The envelope hash must be exactly 64 lowercase hex characters; the safe call together
        // with == true turns a null hash into a failed assertion.
        assertTrue(hostedOutput.envelopeSha256?.matches(Regex("[0-9a-f]{64}")) == true)
        // Exactly one evidence row must be linked to the work item after completion.
        assertEquals(1, executiveOutputRepository.loadEvidenceForWorkItem(workItem.id).size)

        // Assessment portal artifact: insert as PENDING, then transition to REGISTERED.
        h2.prepareStatement(
            """
            INSERT INTO assessment_portal_artifact(
                artifact_id, tenant_id, idempotency_key, request_fingerprint, file_name, mime_type,
                size_bytes, sha256, confidentiality, storage_reference, registration_status,
                artifact_kind, authority_version, created_at_millis, registered_at_millis
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { insert ->
            insert.setString(1, "host-portal-artifact-1")
            // tenant-1 is distinct from the tenant-a used above, so these artifact rows do not mix
            // with the executive output rows.
            insert.setString(2, "tenant-1")
            insert.setString(3, "portal-idempotency-1")
            insert.setString(4, "portal-fingerprint-1")
            insert.setString(5, "evidence.pdf")
            insert.setString(6, "application/pdf")
            insert.setLong(7, 42)
            // A 64-character placeholder in the width of a hex SHA-256 digest, so it fits a column
            // sized for one.
            insert.setString(8, "b".repeat(64))
            insert.setString(9, "CONFIDENTIAL")
            insert.setString(10, "host-artifact://portal/host-portal-artifact-1")
            // Inserted as PENDING so that the conditional update below has a row to move to
            // REGISTERED.
            insert.setString(11, "PENDING")
            insert.setString(12, "SOURCE")
            // authority_version and registered_at_millis stay SQL NULL while the artifact is
            // pending; both are set only on registration.
            insert.setObject(13, null)
            insert.setLong(14, 1_000)
            insert.setObject(15, null)
            assertEquals(1, insert.executeUpdate())
        }
        // The WHERE clause also matches on registration_status = 'PENDING', so a second run of
        // this update on the same artifact would affect zero rows instead of registering it again.
        h2.prepareStatement(
            """
            UPDATE assessment_portal_artifact
            SET registration_status = 'REGISTERED', authority_version = ?, registered_at_millis = ?
            WHERE artifact_id = ? AND registration_status = 'PENDING'
            """.trimIndent(),
        ).use { register ->
            register.setLong(1, 1)
            register.setLong(2, 2_000)
            register.setString(3, "host-portal-artifact-1")
            // One affected row proves that the PENDING row inserted above was found and moved to
            // REGISTERED.
            assertEquals(1, register.executeUpdate())
        }

        // This insert adds the assessment_id, report_id and report_attempt_id columns, which the
        // first insert left out, and writes the row directly as REGISTERED.
        h2.prepareStatement(
            """
            INSERT INTO assessment_portal_artifact(
                artifact_id, tenant_id, assessment_id, report_id, report_attempt_id,
                idempotency_key, request_fingerprint, file_name, mime_type,
                size_bytes, sha256, confidentiality, storage_reference, registration_status,
                artifact_kind, authority_version, created_at_millis, registered_at_millis
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
            """.trimIndent(),
        ).use { insert ->
            insert.setString(1, "host-generated-report-artifact-1")
            insert.setString(2, "tenant-1")
            insert.setString(3, "assessment-1")
            insert.setString(4, "report-1")
            insert.setString(5, "attempt-1")
            // A key of 200 characters must be accepted; together with the 201-character insert
            // below, this pins the cap at exactly 200.
            insert.setString(6, "k".repeat(200)) // exactly the column cap
            insert.setString(7, "generated-report-fingerprint")
            insert.setString(8, "report.html")
            insert.setString(9, "text/html")
            insert.setLong(10, 42)
            insert.setString(11, "c".repeat(64))
            insert.setString(12, "CONFIDENTIAL")
            insert.setString(
                13,
                "host-generated-assessment-report:host-generated-report-artifact-1",
            )
            insert.setString(14, "REGISTERED")
            insert.setString(15, "GENERATED_REPORT_HTML")
            // authority_version and registered_at_millis are bound here because the row is
            // inserted already REGISTERED rather than going through the PENDING update.
            insert.setLong(16, 1L)
            insert.setLong(17, 1_000)
            insert.setLong(18, 2_000)
            assertEquals(1, insert.executeUpdate())
        }
        // Reads the three report linkage columns back by name, which checks that they are stored
        // under the names the insert used.
        h2.prepareStatement(
            """
            SELECT assessment_id, report_id, report_attempt_id
            FROM assessment_portal_artifact
            WHERE artifact_id = ?
            """.trimIndent(),
        ).use { select ->
            select.setString(1, "host-generated-report-artifact-1")
            select.executeQuery().use { rows ->
                assertTrue(rows.next())
                assertEquals("assessment-1", rows.getString("assessment_id"))
                assertEquals("report-1", rows.getString("report_id"))
                assertEquals("attempt-1", rows.getString("report_attempt_id"))
            }
        }

        // A Soren service deliverable goes through the repository on the hosted dialect and is
        // only found under its own service order.
        val deliverablePort = ArtifactRepository(hosted)
        // The service order id is what scopes this deliverable; the two lookups below differ only
        // in serviceOrderId.
        val deliverable = AssessmentPortalArtifact(
            artifactId = "host-soren-report-1",
            tenantId = "tenant-1",
            serviceOrderId = "order-1",
            idempotencyKey = "soren-report-key-1",
            requestFingerprint = "f".repeat(64),
            fileName = "service-report.pdf",
            mimeType = "application/pdf",
            sizeBytes = 42,
            sha256 = "e".repeat(64),
            confidentiality = "CONFIDENTIAL",
            storageReference = "host-artifact://service/host-soren-report-1",
            kind = AssessmentPortalArtifactKind.SOREN_SERVICE_DELIVERABLE,
            registrationStatus = AssessmentPortalArtifactRegistrationStatus.PENDING,
            authorityVersion = null,
            createdAtMillis = 1_000,
            registeredAtMillis = null,
        )
        // Goes through the repository's own SQL on the hosted dialect, unlike the hand-written
        // inserts above.
        deliverablePort.insertAssessmentPortalArtifactPending(deliverable)
        // The lookup with the matching tenant, order and artifact id must return the row, and the
        // row must carry order-1.
        assertEquals(
            "order-1",
            deliverablePort.sorenServiceDeliverable(
                tenantId = "tenant-1",
                serviceOrderId = "order-1",
                artifactId = deliverable.artifactId,
            )?.serviceOrderId,
        )
        // The returned artifact must report REGISTERED, so the method has to return the updated
        // state rather than the pending one.
        assertEquals(
            AssessmentPortalArtifactRegistrationStatus.REGISTERED,
            deliverablePort.markAssessmentPortalArtifactRegistered(deliverable.artifactId, 1L, 2_000)
                .registrationStatus,
        )
        // The same artifact looked up under order-2 must return null, and it stays hidden even
        // after registration; this shows the query filters on the service order and not only on
        // artifactId.
        assertEquals(
            null,
            deliverablePort.sorenServiceDeliverable(
                tenantId = "tenant-1",
                serviceOrderId = "order-2",
                artifactId = deliverable.artifactId,
            ),
        )

        // The insert must fail with SQLException; if the hosted length cap on idempotency_key were
        // lost in normalisation, the 201-character value would be stored and this assertion would
        // fail.
        assertFailsWith<SQLException> {
            h2.prepareStatement(
                """
                INSERT INTO assessment_portal_artifact(
                    artifact_id, tenant_id, idempotency_key, request_fingerprint, file_name, mime_type,
                    size_bytes, sha256, confidentiality, storage_reference, registration_status,
                    artifact_kind, authority_version, created_at_millis, registered_at_millis
                ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """.trimIndent(),
            ).use { overflow ->
                overflow.setString(1, "host-generated-report-overflow")
                overflow.setString(2, "tenant-overflow")
                // Only this value differs from a valid row in kind: the other columns use values
                // like those accepted above, so the failure comes from the key length.
                overflow.setString(3, "k".repeat(201)) // one character over the column cap
                overflow.setString(4, "overflow-fingerprint")
                overflow.setString(5, "report.html")
                overflow.setString(6, "text/html")
                overflow.setLong(7, 42)
                overflow.setString(8, "d".repeat(64))
                overflow.setString(9, "CONFIDENTIAL")
                overflow.setString(10, "host-generated-assessment-report:overflow")
                overflow.setString(11, "PENDING")
                overflow.setString(12, "GENERATED_REPORT_HTML")
                overflow.setObject(13, null)
                overflow.setLong(14, 1_000)
                overflow.setObject(15, null)
                overflow.executeUpdate()
            }
        }

        // A CREATED session moves to STREAMING with a version bump.
        h2.prepareStatement(
            """INSERT INTO session(
                id, conversation_id, instruction_id, owner_agent_id, status, repository_id,
                branch, worktree_id, objective, created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { insert ->
            insert.setString(1, "sess-1")
            // conv-1 is only inserted into conversation further down, so this insert passing means
            // the schema does not check session.conversation_id against conversation at insert
            // time.
            insert.setString(2, "conv-1")
            insert.setString(3, null)
            insert.setString(4, "agent-1")
            // Starts in CREATED, a status outside the terminal list used by the interruption
            // update below.
            insert.setString(5, "CREATED")
            insert.setString(6, "repo-1")
            insert.setString(7, "main")
            insert.setString(8, "wt-1")
            insert.setString(9, "objective")
            insert.setString(10, "2026-01-01T00:00:00Z")
            insert.setString(11, "2026-01-01T00:00:00Z")
            assertEquals(1, insert.executeUpdate())
        }
        // version is not bound on insert, so its starting value comes from the schema; the
        // assertion counts affected rows and does not read the version back.
        h2.prepareStatement(
            "UPDATE session SET status = ?, updated_at = ?, version = version + 1 WHERE id = ?",
        ).use { update ->
            update.setString(1, "STREAMING")
            update.setString(2, "2026-01-01T00:01:00Z")
            update.setString(3, "sess-1")
            // One affected row shows that sess-1 moved from CREATED to STREAMING.
            assertEquals(1, update.executeUpdate())
        }

        // Non-terminal sessions are marked INTERRUPTED.
        h2.prepareStatement(
            "UPDATE session SET status = 'INTERRUPTED', updated_at = ? WHERE status NOT IN ('COMPLETED','FAILED','CANCELLED','ARCHIVED')",
        ).use { update ->
            update.setString(1, "2026-01-01T00:02:00Z")
            // Expects exactly one non-terminal row, sess-1, which is STREAMING at this point; any
            // other session not in COMPLETED, FAILED, CANCELLED or ARCHIVED would also be updated
            // and raise the count.
            assertEquals(1, update.executeUpdate())
        }

        // Checks that the two status updates left the repository, branch and worktree columns
        // unchanged; objective is selected but not asserted.
        h2.prepareStatement(
            "SELECT repository_id, branch, worktree_id, objective FROM session WHERE id = ?",
        ).use { select ->
            select.setString(1, "sess-1")
            select.executeQuery().use { rs ->
                assertTrue(rs.next())
                assertEquals("repo-1", rs.getString("repository_id"))
                assertEquals("main", rs.getString("branch"))
                assertEquals("wt-1", rs.getString("worktree_id"))
            }
        }

        // Three parameters are bound on one line, separated by semicolons; the fourth binding
        // follows on the next line.
        h2.prepareStatement("INSERT INTO audit_event(id, occurred_at, kind, detail) VALUES(?,?,?,?)").use { ps ->
            ps.setString(1, "a-1"); ps.setString(2, "2026-01-01T00:00:00Z"); ps.setString(3, "POLICY_EVALUATED")
            ps.setString(4, "detail")
            assertEquals(1, ps.executeUpdate())
        }
        // Sorts newest first by occurred_at and expects a-1 as the first row, the only audit row
        // this test writes.
        h2.prepareStatement("SELECT id, occurred_at, kind, detail FROM audit_event ORDER BY occurred_at DESC").use { ps ->
            ps.executeQuery().use { rs -> assertTrue(rs.next()); assertEquals("a-1", rs.getString("id")) }
        }

        // is_group is bound as the integer 1, so the column must accept a numeric flag.
        h2.prepareStatement(
            "INSERT INTO conversation(id, workspace_id, title, type, is_group, created_at, last_activity_at) VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "conv-1"); ps.setString(2, "ws-1"); ps.setString(3, "Title")
            ps.setString(4, "GROUP"); ps.setInt(5, 1); ps.setString(6, "2026-01-01T00:00:00Z"); ps.setString(7, "2026-01-01T00:00:00Z")
            assertEquals(1, ps.executeUpdate())
        }
        // Nineteen placeholders match the nineteen listed columns; a mismatch in either list makes
        // the statement fail.
        h2.prepareStatement(
            """INSERT INTO message(
                id, conversation_id, author_id, author_kind, author_name, author_avatar_color,
                kind, body, mentions, assignment_agent_id, assignment_instruction_id,
                attachments_enabled, model_id, model_name, is_local, waiting_for_user, blocked,
                created_at, seq
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, "m-1"); ps.setString(2, "conv-1"); ps.setString(3, "u-1"); ps.setString(4, "USER")
            ps.setString(5, "Alice"); ps.setString(6, "#ff0000"); ps.setString(7, "TEXT"); ps.setString(8, "hi")
            // Nullable assignment columns take SQL NULL via setString with null, and
            // attachments_enabled takes the integer 0.
            ps.setString(9, ""); ps.setString(10, null); ps.setString(11, null); ps.setInt(12, 0)
            ps.setString(13, null); ps.setString(14, null); ps.setInt(15, 0)
            ps.setInt(16, 0); ps.setInt(17, 0); ps.setString(18, "2026-01-01T00:00:00Z"); ps.setLong(19, 1L)
            // seq is a long, and the select below orders by it.
            assertEquals(1, ps.executeUpdate())
        }
        // Filters on conversation_id and orders by seq, the pattern a conversation history read
        // would use, and expects m-1 first.
        h2.prepareStatement("SELECT id, body, author_id, seq FROM message WHERE conversation_id = ? ORDER BY seq").use { ps ->
            ps.setString(1, "conv-1")
            ps.executeQuery().use { rs -> assertTrue(rs.next()); assertEquals("m-1", rs.getString("id")) }
        }

        // The tenant is keyed by external_id here; tenant_membership below refers to it through
        // tenant_external_id.
        h2.prepareStatement(
            "INSERT INTO tenant(external_id, display_name, entra_tenant_id, provisioned_at, status) VALUES(?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "lakemoor"); ps.setString(2, "Lakemoor"); ps.setString(3, "entra-1")
            ps.setString(4, "2026-01-01T00:00:00Z"); ps.setString(5, "ACTIVE")
            assertEquals(1, ps.executeUpdate())
        }
        h2.prepareStatement(
            "INSERT INTO tenant_membership(user_id, tenant_external_id, roles, status, autonomy_ceiling, created_at, updated_at) VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "u-1"); ps.setString(2, "lakemoor"); ps.setString(3, "[\"OWNER\"]")
            // roles is stored as a JSON array in text, and autonomy_ceiling is a plain string.
            ps.setString(4, "ACTIVE"); ps.setString(5, "OPERATOR")
            ps.setString(6, "2026-01-01T00:00:00Z"); ps.setString(7, "2026-01-01T00:00:00Z")
            assertEquals(1, ps.executeUpdate())
        }
        // Keyed by user_id and the external directory tenant id bound above on the tenant row.
        h2.prepareStatement(
            "INSERT INTO tenant_principal(user_id, entra_tenant_id, display_name, created_at, updated_at) VALUES(?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "u-1"); ps.setString(2, "entra-1"); ps.setString(3, "Alice")
            ps.setString(4, "2026-01-01T00:00:00Z"); ps.setString(5, "2026-01-01T00:00:00Z")
            assertEquals(1, ps.executeUpdate())
        }
        // Reads the tenant back by external_id and checks display_name.
        h2.prepareStatement("SELECT external_id, display_name, status FROM tenant WHERE external_id = ?").use { ps ->
            ps.setString(1, "lakemoor")
            ps.executeQuery().use { rs -> assertTrue(rs.next()); assertEquals("Lakemoor", rs.getString("display_name")) }
        }

        // Points at sess-1 and run-1 as its target and agent run; the insert leaves decided_by,
        // decided_at and expires_at NULL while the request is PENDING.
        h2.prepareStatement(
            """INSERT INTO approval_request(
                id, kind, target_id, agent_run_id, requested_by, summary, state, decided_by,
                decision_reason, created_at, decided_at, expires_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, "ap-1"); ps.setString(2, "GIT_PUSH"); ps.setString(3, "sess-1")
            ps.setString(4, "run-1"); ps.setString(5, "u-1"); ps.setString(6, "push summary")
            ps.setString(7, "PENDING"); ps.setString(8, null); ps.setString(9, null)
            ps.setString(10, "2026-01-01T00:00:00Z"); ps.setString(11, null); ps.setString(12, null)
            assertEquals(1, ps.executeUpdate())
        }
        // Records the decision by setting state, the decider and the decision time in a single
        // update.
        h2.prepareStatement("UPDATE approval_request SET state = ?, decided_by = ?, decided_at = ? WHERE id = ?").use { ps ->
            ps.setString(1, "APPROVED"); ps.setString(2, "u-1")
            ps.setString(3, "2026-01-01T00:05:00Z"); ps.setString(4, "ap-1")
            assertEquals(1, ps.executeUpdate())
        }
        // The decision idempotency key and request fingerprint appear in neither earlier
        // statement, so this update is what proves those two columns exist on approval_request.
        h2.prepareStatement(
            """UPDATE approval_request
               SET decision_idempotency_key = ?, decision_request_fingerprint = ?
               WHERE id = ?""",
        ).use { ps ->
            ps.setString(1, "decision-key")
            ps.setString(2, "request-fingerprint")
            ps.setString(3, "ap-1")
            assertEquals(1, ps.executeUpdate())
        }

        // approval_json is stored as text; an empty JSON object is enough for the round-trip.
        h2.prepareStatement(
            "INSERT INTO pending_approval(approval_id, objective_id, status, created_at, approval_json) VALUES(?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "pa-1"); ps.setString(2, "obj-1"); ps.setString(3, "PENDING")
            ps.setString(4, "2026-01-01T00:00:00Z"); ps.setString(5, "{}")
            assertEquals(1, ps.executeUpdate())
        }

        // Links the checkpoint to sess-1, wt-1 and ap-1 from earlier blocks; approved and pushed
        // are bound as the integers 1 and 0.
        h2.prepareStatement(
            """INSERT INTO commit_checkpoint(
                id, session_id, worktree_id, branch, head_before, head_after, commit_sha,
                checkpoint_reason, approval_request_id, approved, pushed, created_at, completed_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, "cp-1"); ps.setString(2, "sess-1"); ps.setString(3, "wt-1"); ps.setString(4, "main")
            ps.setString(5, "abc"); ps.setString(6, "def"); ps.setString(7, "sha-1")
            ps.setString(8, "APPROVED_PUSH"); ps.setString(9, "ap-1"); ps.setInt(10, 1); ps.setInt(11, 0)
            ps.setString(12, "2026-01-01T00:00:00Z"); ps.setString(13, null)
            assertEquals(1, ps.executeUpdate())
        }

        // The customer row that the commercial tenant and executive instance below both refer to
        // through cust-1.
        h2.prepareStatement(
            "INSERT INTO commercial_customer(customer_id, legal_name, segment, status, created_at, updated_at, trace_id) VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "cust-1"); ps.setString(2, "Lakemoor Ltd"); ps.setString(3, "SMB")
            ps.setString(4, "ACTIVE"); ps.setString(5, "2026-01-01T00:00:00Z"); ps.setString(6, "2026-01-01T00:00:00Z")
            ps.setString(7, "t-1")
            assertEquals(1, ps.executeUpdate())
        }

        // ct-1 is reused as tenant_id by the executive instance and the subscription that follow.
        h2.prepareStatement(
            "INSERT INTO commercial_tenant(tenant_id, customer_id, environment, status, created_at, trace_id) VALUES(?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "ct-1"); ps.setString(2, "cust-1"); ps.setString(3, "PRODUCTION")
            ps.setString(4, "ACTIVE"); ps.setString(5, "2026-01-01T00:00:00Z"); ps.setString(6, "t-1")
            assertEquals(1, ps.executeUpdate())
        }

        // Every optional link, from certificate to company reality reference, is bound as NULL, so
        // all of these columns must be nullable for a PROVISIONED instance.
        h2.prepareStatement(
            """INSERT INTO customer_executive_instance(
                instance_id, customer_id, tenant_id, executive_core_id, executive_core_version,
                certificate_id, entitlement_id, subscription_id, mandate_id, autonomy_profile_id,
                company_reality_ref, lifecycle_state, created_at, expires_at, trace_id, instance_json
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, "i-1"); ps.setString(2, "cust-1"); ps.setString(3, "ct-1")
            ps.setString(4, "exec-core-1"); ps.setInt(5, 1); ps.setString(6, null); ps.setString(7, null)
            ps.setString(8, null); ps.setString(9, null); ps.setString(10, null); ps.setString(11, null)
            ps.setString(12, "PROVISIONED"); ps.setString(13, "2026-01-01T00:00:00Z")
            ps.setString(14, null); ps.setString(15, "t-1"); ps.setString(16, "{}")
            assertEquals(1, ps.executeUpdate())
        }

        // `plan` is a reserved word and is written as a quoted identifier.
        h2.prepareStatement(
            """INSERT INTO commercial_subscription(
                subscription_id, tenant_id, executive_id, "plan", status, created_at, updated_at, subscription_json
            ) VALUES(?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, "sub-1"); ps.setString(2, "ct-1"); ps.setString(3, "calder")
            // The value of the quoted plan column is read back by position in the select below.
            ps.setString(4, "FOUNDING"); ps.setString(5, "ACTIVE")
            ps.setString(6, "2026-01-01T00:00:00Z"); ps.setString(7, "2026-01-01T00:00:00Z")
            ps.setString(8, "{}")
            assertEquals(1, ps.executeUpdate())
        }
        // The select also quotes plan; an unquoted reserved word could fail to parse in one of the
        // dialects.
        h2.prepareStatement(
            """SELECT "plan" FROM commercial_subscription WHERE subscription_id = ?""",
        ).use { ps ->
            ps.setString(1, "sub-1")
            ps.executeQuery().use { rs -> assertTrue(rs.next()); assertEquals("FOUNDING", rs.getString(1)) }
        }

        // key is quoted in the same way as plan, so it is read as a column name rather than a
        // keyword.
        h2.prepareStatement(
            """INSERT INTO provider_management_action("key", result, created_at) VALUES(?,?,?)""",
        ).use { ps ->
            ps.setString(1, "provider-action:p1:k1")
            ps.setString(2, "{}")
            ps.setString(3, "2026-01-01T00:00:00Z")
            assertEquals(1, ps.executeUpdate())
        }

        // module_definition and module_capability — `key` and `write` are quoted identifiers.
        h2.prepareStatement(
            """INSERT INTO module_definition(
                id, "key", name, description, category, provider, connector_type,
                version_major, version_minor, version_patch, lifecycle_status, entitlement_mode,
                billing_metric, price_reference, risk_metadata, created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, "module-1"); ps.setString(2, "module-key"); ps.setString(3, "Module")
            // Columns 8 to 10 hold the version parts as longs, giving version 1.0.0 here.
            ps.setString(4, "Description"); ps.setString(5, "GENERAL"); ps.setString(6, "Provider")
            ps.setString(7, "API_KEY"); ps.setLong(8, 1); ps.setLong(9, 0); ps.setLong(10, 0)
            ps.setString(11, "ACTIVE"); ps.setString(12, "FREE"); ps.setString(13, "UNLIMITED")
            ps.setString(14, null); ps.setString(15, null)
            ps.setString(16, "2026-01-01T00:00:00Z"); ps.setString(17, "2026-01-01T00:00:00Z")
            assertEquals(1, ps.executeUpdate())
        }
        // The embedded newline and leading spaces in the concatenated SQL are plain whitespace to
        // the parser and do not affect the statement.
        h2.prepareStatement(
            "INSERT INTO module_capability(id, module_id, \"key\", name, \"write\", description)\n" +
                "               VALUES(?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "cap-1"); ps.setString(2, "module-1"); ps.setString(3, "read")
            // The quoted write column takes the integer 0 for a read-only capability.
            ps.setString(4, "Read"); ps.setInt(5, 0); ps.setString(6, "Read capability")
            assertEquals(1, ps.executeUpdate())
        }

        // commercial_offer — the amount, trial and quantity columns are bound as BIGINT nulls.
        h2.prepareStatement(
            """INSERT INTO commercial_offer(
                id, module_id, name, description, offer_type, status, billing_metric, currency,
                monthly_amount_minor, annual_amount_minor, trial_days, included_quantity,
                usage_unit, visibility, is_public, sort_order, starts_at, ends_at, created_at, updated_at
            ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)""",
        ).use { ps ->
            ps.setString(1, "offer-1"); ps.setString(2, "module-1"); ps.setString(3, "Free")
            // offer-1 refers to module-1, inserted just above.
            ps.setString(4, "Free offer"); ps.setString(5, "FREE"); ps.setString(6, "PUBLISHED")
            // currency is NULL for a free offer, and the next statement binds NULL to the four
            // BIGINT columns, monthly_amount_minor through included_quantity, at indices 9 to 12.
            ps.setString(7, "UNLIMITED"); ps.setString(8, null)
            (9..12).forEach { index -> ps.setNull(index, java.sql.Types.BIGINT) }
            // usage_unit at index 13 is NULL; visibility at index 14 is PUBLIC.
            ps.setString(13, null); ps.setString(14, "PUBLIC")
            ps.setInt(15, 1); ps.setLong(16, 0); ps.setString(17, null); ps.setString(18, null)
            ps.setString(19, "2026-01-01T00:00:00Z"); ps.setString(20, "2026-01-01T00:00:00Z")
            assertEquals(1, ps.executeUpdate())
        }

        // Operator authority, kill switch and outreach freeze records.
        h2.prepareStatement(
            "INSERT INTO operator_authority_record(authority_id, authority_type, status, precedence, issued_by, issued_at, record_json) VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "oa-1"); ps.setString(2, "GLOBAL_FREEZE"); ps.setString(3, "ACTIVE")
            // precedence is stored as a string value, not a number.
            ps.setString(4, "OPERATOR"); ps.setString(5, "operator")
            ps.setString(6, "2026-01-01T00:00:00Z"); ps.setString(7, "{}")
            assertEquals(1, ps.executeUpdate())
        }
        // The switch column is written without quotes, so the normalised schema must accept it as
        // a plain identifier.
        h2.prepareStatement(
            "INSERT INTO kill_switch_record(freeze_id, switch, status, issued_at, record_json) VALUES(?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "ks-1"); ps.setString(2, "EXTERNAL_OUTREACH"); ps.setString(3, "ENGAGED")
            ps.setString(4, "2026-01-01T00:00:00Z"); ps.setString(5, "{}")
            assertEquals(1, ps.executeUpdate())
        }
        h2.prepareStatement(
            "INSERT INTO external_outreach_freeze(freeze_id, status, issued_at, record_json) VALUES(?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "of-1"); ps.setString(2, "ENGAGED")
            ps.setString(3, "2026-01-01T00:00:00Z"); ps.setString(4, "{}")
            assertEquals(1, ps.executeUpdate())
        }

        // Tenant-scoped company_fact.
        h2.prepareStatement(
            "INSERT INTO company_fact(fact_id, tenant_id, domain, classification, freshness, observed_at, fact_json) VALUES(?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "calder-context:colter-hq"); ps.setString(2, "colter-hq")
            // The fact is stored under its own tenant_id, separate from the tenant-1 and tenant-a
            // ids used elsewhere.
            ps.setString(3, "FINANCE"); ps.setString(4, "TENANT_CONFIDENTIAL")
            ps.setString(5, "CURRENT"); ps.setString(6, "2026-01-01T00:00:00Z"); ps.setString(7, "{}")
            assertEquals(1, ps.executeUpdate())
        }

        // commercial_decision + commercial_audit_event.
        h2.prepareStatement(
            "INSERT INTO commercial_decision(decision_id, tenant_id, executive_instance_id, decided_at, decision_json) VALUES(?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "calder-snap-1"); ps.setString(2, "colter-hq")
            // The executive instance id here is a plain value; it is not the i-1 instance inserted
            // above.
            ps.setString(3, "executive-calder"); ps.setString(4, "2026-01-01T00:00:00Z"); ps.setString(5, "{}")
            assertEquals(1, ps.executeUpdate())
        }
        // Holds a content hash next to the payload; both are plain strings in this round-trip.
        h2.prepareStatement(
            "INSERT INTO commercial_audit_event(event_id, tenant_id, event_type, aggregate_type, aggregate_id, payload_json, content_hash, occurred_at) VALUES(?,?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "calder-ev-1"); ps.setString(2, "colter-hq")
            ps.setString(3, "CALDER_CONTEXT_SAVED"); ps.setString(4, "CALDER_EXECUTIVE")
            ps.setString(5, "executive-calder"); ps.setString(6, "{}")
            ps.setString(7, "hash-1"); ps.setString(8, "2026-01-01T00:00:00Z")
            assertEquals(1, ps.executeUpdate())
        }

        // finance_import + finance_import_row.
        h2.prepareStatement(
            "INSERT INTO finance_import(import_id, tenant_id, file_name, file_hash, imported_rows, rejected_rows, threat_rows, imported_at, import_json) VALUES(?,?,?,?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "imp-1"); ps.setString(2, "colter-hq"); ps.setString(3, "ledger.csv")
            // The counts are bound as longs: one imported row, no rejected rows and no threat
            // rows.
            ps.setString(4, "hash-ledger"); ps.setLong(5, 1); ps.setLong(6, 0); ps.setLong(7, 0)
            ps.setString(8, "2026-01-01T00:00:00Z"); ps.setString(9, "{}")
            assertEquals(1, ps.executeUpdate())
        }
        // Refers to imp-1 from the insert just above and is keyed by tenant and source_ref.
        h2.prepareStatement(
            "INSERT INTO finance_import_row(tenant_id, source_ref, import_id, row_hash, imported_at, row_json) VALUES(?,?,?,?,?,?)",
        ).use { ps ->
            ps.setString(1, "colter-hq"); ps.setString(2, "row-1"); ps.setString(3, "imp-1")
            ps.setString(4, "hash-row-1"); ps.setString(5, "2026-01-01T00:00:00Z"); ps.setString(6, "{}")
            assertEquals(1, ps.executeUpdate())
        }

        // One tenant id is shared by the Rhys, Juno, Orion and Soren calls below, so those
        // services all read and write under the same tenant.
        val rhysTenantId = "tnt-276ae49a56a663f4"
        // The revenue service is built on the hosted Database, so it issues hosted-dialect SQL
        // against the normalised schema.
        val rhysService = RhysRevenueExecutiveService(hosted)
        // Requested in LIVE mode; the account and opportunity ids asserted next are never inserted
        // by this test, so the service has to supply them from this schema.
        val rhysWorkspace = rhysService.workspace(
            tenantId = rhysTenantId,
            mode = RhysDataMode.LIVE,
            principalId = "founder-h2",
            correlationId = "corr-h2-rhys",
        )
        // The account id acct-acme-group must be present; the Orion brief below is checked against
        // the same id.
        assertTrue(rhysWorkspace.accounts.any { it.accountId == "acct-acme-group" })
        assertTrue(rhysWorkspace.opportunities.any { it.opportunityId == "opp-acme-post-assessment-expansion" })
        assertTrue(rhysWorkspace.signals.isNotEmpty())
        assertTrue(rhysWorkspace.nextBestActions.isNotEmpty())

        // The proposal refers to the opportunity asserted above and to an offer id that this test
        // never inserts.
        val rhysProposal = rhysService.draftProposal(
            tenantId = rhysTenantId,
            request = RhysDraftProposalRequest(
                opportunityId = "opp-acme-post-assessment-expansion",
                title = "Acme Group Post-Assessment Remediation Proposal",
                offerId = "soren-365-tenant-security-hardening",
            ),
            principalId = "founder-h2",
        )
        // Compares by enum name, so a renamed constant would fail here even if the stored value
        // were unchanged.
        assertEquals("DRAFT", rhysProposal.status.name)
        // After the workspace read and the proposal draft, at least one executive run must be
        // listed for this tenant.
        assertTrue(rhysService.listRecentExecutiveRuns(rhysTenantId).isNotEmpty())

        // Juno receives the Rhys service instance, so its reads can draw on the same revenue data.
        val junoService = JunoRelationshipExecutiveService(hosted, rhysService)
        val junoWorkspace = junoService.workspace(
            tenantId = rhysTenantId,
            mode = JunoDataMode.LIVE,
            principalId = "founder-h2",
            correlationId = "corr-h2-juno",
        )
        // The organisation, relationship and person ids must all be present without this test
        // inserting them.
        assertTrue(junoWorkspace.organisations.any { it.organisationId == "org-acme-group-ltd" })
        assertTrue(junoWorkspace.relationships.any { it.relationshipId == "rel-acme-alex-morgan" })
        assertTrue(junoWorkspace.people.any { it.personId == "per-acme-alex-morgan" })

        // The interaction links to the Rhys account id and sets actionRequested to true.
        val junoInteraction = junoService.recordInteraction(
            tenantId = rhysTenantId,
            request = JunoRecordInteractionRequest(
                contactName = "Alex Morgan",
                organisation = "Acme Group Limited",
                linkedAccountId = "acct-acme-group",
                channel = "email",
                content = "Alex Morgan requested pricing and commercial proposal follow-up for remediation scope.",
                actionRequested = true,
            ),
            principalId = "founder-h2",
        )
        // Pins the classification of this content to the BUY intent; changing the wording of
        // content can change the outcome.
        assertEquals(JunoInteractionIntent.BUY, junoInteraction.intent)
        // Recording the interaction, or the workspace read before it, must leave at least one Juno
        // run listed for this tenant.
        assertTrue(junoService.listRecentExecutiveRuns(rhysTenantId).isNotEmpty())

        // Orion is built on both earlier services, so its workspace can join revenue and
        // relationship data.
        val orionService = OrionIntelligenceExecutiveService(hosted, rhysService, junoService)
        val orionWorkspace = orionService.workspace(
            tenantId = rhysTenantId,
            mode = OrionDataMode.LIVE,
            principalId = "founder-h2",
            correlationId = "corr-h2-orion",
        )
        assertTrue(orionWorkspace.sources.isNotEmpty())
        assertTrue(orionWorkspace.evidence.isNotEmpty())
        assertTrue(orionWorkspace.markets.isNotEmpty())
        // At least five competitors must be present, not just a non-empty list.
        assertTrue(orionWorkspace.competitors.size >= 5)
        // The commercial brief must point at the same account id asserted in the Rhys workspace
        // above.
        assertEquals("acct-acme-group", orionWorkspace.eclCommercialBrief.commercialAccountId)

        // The claim cites SRC-CURSOR-001 as given and is marked FACT with a human verification
        // note.
        val orionClaim = orionService.recordClaim(
            tenantId = rhysTenantId,
            request = OrionRecordClaimRequest(
                category = "COMPETITOR",
                title = "H2 Hosted Schema Parity Claim",
                content = "Enterprise buyers evaluate multi-executive governance alongside code generation.",
                factKind = OrionFactKind.FACT,
                citations = listOf("SRC-CURSOR-001"),
                humanVerification = "Verified in Hosted T-SQL compatibility round-trip.",
            ),
            principalId = "founder-h2",
        )
        // The claim is returned as PUBLISHED directly, with no separate publish call in this test.
        assertEquals("PUBLISHED", orionClaim.status)
        // orionWorkspace was captured before recordClaim ran, so this list reflects runs that
        // existed at the time of the workspace read, not the claim itself.
        assertTrue(orionWorkspace.observability.recentRuns.isNotEmpty())

        // ── Soren Security Executive (soren_security_* hosted tables) ────────────────────────
        val sorenService = SorenSecurityExecutiveService(hosted)
        // A platform tenant with write rights, so every Soren write below runs with this
        // principal's permissions.
        val sorenPrincipal = SorenSecurityPrincipal(
            principalId = "founder-h2",
            tenantId = rhysTenantId,
            isPlatformTenant = true,
            canWrite = true,
        )
        // Assets and controls come back without the test inserting any; the first of each is
        // reused by the calls below.
        val sorenAssets = sorenService.listAssets(sorenPrincipal, rhysTenantId)
        assertTrue(sorenAssets.isNotEmpty())
        val sorenControls = sorenService.listControls(sorenPrincipal, rhysTenantId)
        assertTrue(sorenControls.isNotEmpty())
        // The evidence id recorded here is passed to the finding, the risk, the remediation, the
        // retest and the handoff that follow.
        val sorenEvidence = sorenService.recordEvidence(
            sorenPrincipal,
            rhysTenantId,
            evidenceId = "ev-h2-soren-retest",
            kind = "RETEST",
            sourceRef = "HostedSchemaCompatibilityTest",
            assetResumeId = sorenAssets.first().assetId,
            verificationResult = "PASS",
            summary = "Hosted T-SQL round-trip verification evidence.",
        )
        // The finding is attached to the first asset and cites the evidence recorded above.
        val sorenFinding = sorenService.createFinding(
            sorenPrincipal,
            rhysTenantId,
            findingId = "fnd-h2-soren-1",
            assetResumeId = sorenAssets.first().assetId,
            title = "Hosted T-SQL Schema Verification Finding",
            description = "Round-trip verification of soren_security_finding.",
            category = "DATABASE_SECURITY",
            severity = "MEDIUM",
            evidenceIds = listOf(sorenEvidence.evidenceId),
            requiredRetest = "Verify schema round-trip.",
            acceptanceCriteria = "Pass HostedSchemaCompatibilityTest.",
        )
        // likelihood 2 and impact 3 are passed as given; the test checks only the returned riskId.
        val sorenRisk = sorenService.createOrUpdateRisk(
            sorenPrincipal,
            rhysTenantId,
            riskId = "risk-h2-soren-1",
            title = "Hosted T-SQL Schema Verification Risk",
            description = "Round-trip verification of soren_security_risk.",
            assetResumeIds = listOf(sorenAssets.first().assetId),
            likelihood = 2,
            impact = 3,
            controlIds = listOf(sorenControls.first().controlId),
            evidenceIds = listOf(sorenEvidence.evidenceId),
        )
        assertEquals("risk-h2-soren-1", sorenRisk.riskId)
        // The remediation hangs off the finding created above and targets the axiom executive.
        val sorenRemediation = sorenService.createRemediation(
            sorenPrincipal,
            rhysTenantId,
            remediationId = "rem-h2-soren-1",
            findingId = sorenFinding.findingId,
            targetExecutive = "axiom",
            description = "Verify H2 T-SQL remediation and retest.",
            priority = "P2_PLANNED",
            evidenceIds = listOf(sorenEvidence.evidenceId),
        )
        // Verifies the remediation with a PASS result, using the same evidence id.
        val retestPassed = sorenService.verifyRetest(
            sorenPrincipal,
            rhysTenantId,
            sorenRemediation.remediationId,
            "PASS",
            sorenEvidence.evidenceId,
        )
        // A PASS retest must leave the remediation in VERIFIED.
        assertEquals("VERIFIED", retestPassed.status)
        // The handoff must come back with the target executive exactly as it was passed in.
        val sorenHandoff = sorenService.createHandoff(
            sorenPrincipal,
            rhysTenantId,
            targetExecutive = "axiom",
            handoffType = "TECHNICAL_REMEDIATION",
            title = "H2 Hosted Schema Handoff",
            summary = "Verify soren_executive_handoff on H2 T-SQL.",
            acceptanceCriteria = "Keep schema parity test green.",
            evidenceIds = listOf(sorenEvidence.evidenceId),
        )
        assertEquals("axiom", sorenHandoff.targetExecutive)
        // The consult answer must contain the FACT: marker; the assertion does not check the rest
        // of the text.
        val sorenAnswer = sorenService.consult(
            sorenPrincipal,
            rhysTenantId,
            SorenConsultRequest(question = "Are customer tenants isolated?"),
        )
        assertTrue(sorenAnswer.answer.contains("FACT:"))
        // By now several Soren writes and a consult have run for this tenant, and at least one run
        // must be listed.
        assertTrue(sorenService.listRuns(sorenPrincipal, rhysTenantId).isNotEmpty())

        // ── Axiom Technology Executive (axiom_* hosted tables) ────────────────────────────────
        val axiomService = AxiomTechnologyExecutiveService(hosted)
        // Axiom runs under its own tenant id rather than the one shared by the other executive
        // services.
        val axiomEclTenant = "colter-internal"
        val axiomComponents = axiomService.listComponents(axiomEclTenant, mode = "LIVE")
        // At least 22 components must be listed in LIVE mode without any inserted by this test.
        assertTrue(axiomComponents.size >= 22)
        val axiomDeps = axiomService.listDependencies(axiomEclTenant, mode = "LIVE")
        assertTrue(axiomDeps.isNotEmpty())
        val axiomDecisions = axiomService.listDecisions(axiomEclTenant, mode = "LIVE")
        assertTrue(axiomDecisions.isNotEmpty())
        val axiomRisks = axiomService.listTechRisks(axiomEclTenant, mode = "LIVE")
        assertTrue(axiomRisks.isNotEmpty())
        val axiomDebt = axiomService.listTechDebt(axiomEclTenant, mode = "LIVE")
        assertTrue(axiomDebt.isNotEmpty())
        val axiomQuality = axiomService.listQualitySignals(axiomEclTenant, mode = "LIVE")
        // Exactly eight quality signals are expected; an added or removed signal fails here.
        assertEquals(8, axiomQuality.size)
        val axiomRelease = axiomService.loadLatestReleaseState(axiomEclTenant, mode = "LIVE")
        // The latest release state must carry the verdict READY.
        assertEquals("READY", axiomRelease.readinessVerdict)
        // Unlike Soren, this handoff names its target as SOREN, and the assertion checks the same
        // value comes back.
        val axiomHandoff = axiomService.createHandoff(
            tenantId = axiomEclTenant,
            toExecutive = "SOREN",
            handoffType = "SECURITY_RETEST_REQUEST",
            title = "H2 Hosted Schema Verification Handoff",
            description = "Verify axiom_executive_handoff on H2 T-SQL.",
        )
        assertEquals("SOREN", axiomHandoff.toExecutive)
        // The consult names the invoking principal explicitly, and its fact text must carry the
        // FACT: marker.
        val axiomAnswer = axiomService.consult(
            tenantId = axiomEclTenant,
            invokedByPrincipalId = "founder-h2",
            intent = "Are we ready to deploy?",
        )
        assertTrue(axiomAnswer.fact.contains("FACT:"))
        // Ends by requiring at least one Axiom run in LIVE mode for this tenant after the calls
        // above.
        assertTrue(axiomService.listRuns(axiomEclTenant, mode = "LIVE").isNotEmpty())
    }

}
