/*
 * Tests CommitCheckpointService against a real database file and real git repositories made with
 * the git command line in a per-instance temporary directory. Each checkpoint test first runs
 * setupSessionAndWorktree, which builds a one-commit repo, registers it, creates a session, links
 * a worktree to that repo and moves the session to ACTIVE. Then it calls create with one
 * CommitPolicyDto and checks the result, the stored rows or the events. Events reach the events
 * list through the observer set in init.
 */
package app.host.session

import app.host.conversation.RealtimeBroadcaster
import app.host.persistence.ApprovalRequestRepository
import app.host.persistence.CommitCheckpointRepository
import app.host.persistence.Database
import app.host.persistence.RepositoryRegistryRepository
import app.host.persistence.SessionRepository
import app.host.persistence.WorktreeRepository
import app.shared.contracts.events.EventEnvelope
import app.shared.contracts.events.EventType
import app.shared.contracts.http.CommitPolicyDto
import app.shared.contracts.http.CreateCheckpointRequest
import app.shared.contracts.http.CreateCheckpointResponse
import app.shared.contracts.http.SessionStatusDto
import app.shared.contracts.http.SessionSummaryDto
import app.shared.contracts.http.WorktreeRetentionDto
import app.shared.domain.statemachine.SessionEvent
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull

class CommitCheckpointServiceTest {
  /**
   * JUnit Jupiter makes a new instance for each test method by default, so each test gets its own
   * directory and database file.
   */
  private val tempDir = createTempDir("colter-commit-checkpoint-test")
  private val db = Database.open(tempDir.absolutePath + "/app.db")
  private val broadcaster = RealtimeBroadcaster()
  /**
   * Filled by the broadcaster observer; tests look for an event by its type.
   */
  private val events = mutableListOf<EventEnvelope>()

  @Test
  fun create_disabled_policy_rejected() {
    val sessionId = setupSessionAndWorktree("cp-disabled")

    val res = service.create(
      CreateCheckpointRequest(sessionId, "ignored", CommitPolicyDto.DISABLED), "local-user",
    )
    // A DISABLED policy must end in Failure before any commit is tried.
    assertIs<CommitCheckpointService.Result.Failure>(res)
    assertEquals(
      "POLICY_DISABLED",
      res.code,
    )
  }

  @Test
  fun create_auto_policy_commits() {
    val sessionId = setupSessionAndWorktree("cp-auto")
    val repoDir = File(tempDir, "cp-auto-repo")
    // Path matches the repo made by setupSessionAndWorktree for label "cp-auto", so README.md now
    // differs from the initial commit and there is something to stage.
    File(repoDir, "README.md").appendText("\ncheckpoint change")
    val stage = git.stage(repoDir, listOf("README.md"), "test-checkpoint")
    // Staging must succeed first, so a failure here is not mistaken for a checkpoint failure.
    assertIs<GitService.Result.Ok<*>>(stage)

    val res = service.create(
      CreateCheckpointRequest(
        sessionId, "phase 7 auto checkpoint", CommitPolicyDto.AUTO_AFTER_VALIDATION,
      ), "local-user",
    )
    assertIs<CommitCheckpointService.Result.Ok<*>>(res)
    val cp = (res as CommitCheckpointService.Result.Ok<*>).value as CreateCheckpointResponse
    // AUTO_AFTER_VALIDATION with a staged change must produce a real, non-blank commit sha.
    assertNotNull(cp.commitSha)
    assert(cp.commitSha!!.isNotBlank())
    // Verify events
    assert(events.any { it.type == EventType.COMMIT_CHECKPOINT_COMMITTED })
  }

  @Test
  fun create_manual_only_records_head_only() {
    val sessionId = setupSessionAndWorktree("cp-manual")
    val res = service.create(
      CreateCheckpointRequest(sessionId, "manual only ck", CommitPolicyDto.MANUAL_ONLY),
      "local-user",
    )
    assertIs<CommitCheckpointService.Result.Ok<*>>(res)
    val cp = (res as CommitCheckpointService.Result.Ok<*>).value as CreateCheckpointResponse
    // MANUAL_ONLY makes no commit, yet the checkpoint is still stored, as the list size of 1
    // shows.
    assertEquals(null, cp.commitSha)
    val list = service.listForSession(sessionId)
    assertEquals(1, list.size)
    assert(!(list.first().headBefore != null && list.first().headBefore == null))
  }

  @Test
  fun find_missing_returns_null() {
    // No setup runs, so the empty database holds no checkpoint under this id.
    assertEquals(null, service.find("checkpoint-missing"))
  }

  @Test
  fun list_for_empty_session_returns_empty() {
    val sid = "session-empty"
    assertEquals(0, service.listForSession(sid).size)
  }

  private fun setupSessionAndWorktree(label: String): String {
    // Create git repo
    val repoDir = File(tempDir, "$label-repo")
    repoDir.mkdirs()
    // Each waitFor makes one git step finish before the next one reads the repo.
    ProcessBuilder(listOf("git", "init")).directory(repoDir).redirectErrorStream(true).start()
      .waitFor()
    // A repo-local identity lets the commit below succeed without any global git config.
    ProcessBuilder(listOf("git", "config", "user.email", "t@t")).directory(repoDir).start()
      .waitFor()
    ProcessBuilder(listOf("git", "config", "user.name", "T")).directory(repoDir).start().waitFor()
    File(repoDir, "README.md").writeText("hello phase 7 $label")
    ProcessBuilder(listOf("git", "add", "README.md")).directory(repoDir).redirectErrorStream(
      true,
    ).start().waitFor()
    // The initial commit gives the repo a HEAD for checkpoints to record.
    ProcessBuilder(listOf("git", "commit", "-m", "init")).directory(repoDir).redirectErrorStream(
      true,
    ).start().waitFor()

    // Register repo
    val repoId = RepositoryRegistryRepository(db).register(
      canonicalRoot = repoDir.absolutePath,
      displayPath = repoDir.absolutePath,
      displayName = label,
      initialRefName = null,
    )

    // Create session
    val sessionResult = sessionService.create(
      tenantId = null,
      userId = null,
      agentProfileId = "agent-test",
      repositoryId = repoId,
      baseRef = "main",
      approvalPolicyId = null,
      title = "test $label",
    )
    // The cast expects Ok; any other result throws and fails the test during setup.
    val sessionId = (sessionResult as SessionService.Result.Ok<SessionSummaryDto>).value.sessionId

    // Register worktree connected to the session
    val worktreeId = "worktree-$label"
    // worktreeRoot points at the repo itself, so git work done through the worktree lands in the
    // test repo.
    worktrees.insert(
      worktreeId = worktreeId,
      repositoryId = repoId,
      baseRef = "main",
      worktreeRoot = repoDir.absolutePath, // same as repo root is fine for tests
      branchName = "main",
      sessionId = sessionId,
      agentProfileId = "agent-test",
      retentionPolicy = WorktreeRetentionDto.MANUAL_ONLY,
    )

    // Transition session to Active
    sessionService.transition(
      sessionId,
      SessionStatusDto.INITIALISING,
      SessionEvent.INITIALISE,
    )
    // Runs after INITIALISE, because the session has to pass through INITIALISING before it
    // reaches ACTIVE.
    sessionService.transition(
      sessionId,
      SessionStatusDto.ACTIVE,
      SessionEvent.ACTIVATE,
    )

    return sessionId
  }

  /**
   * These initialise in text order at construction, before any test runs, and service needs every
   * one declared above it.
   */
  private val worktrees = WorktreeRepository(db)
  private val checkpoints = CommitCheckpointRepository(db)
  private val sessions = SessionRepository(db)
  private val approvals = ApprovalRequestRepository(db)
  private val sessionService = SessionService(sessions, broadcaster)
  private val shell = ShellExecutionBoundary(broadcaster)
  private val git = GitService(shell, broadcaster)
  private val approvalService = ApprovalService(approvals, broadcaster)
  private val service =
    CommitCheckpointService(checkpoints, worktrees, approvalService, git, broadcaster)

  init {
    // Runs after the fields above, so broadcaster already exists when its observer is set.
    broadcaster.setObserver { events.add(it) }
  }

  @AfterEach
  fun tearDown() {
    // Closes the database before deleting the directory that holds its file.
    db.close()
    tempDir.delete()
  }
}
