/*
 * Exposes the seeding functions of TestSeeds as top-level functions that pass every argument
 * through unchanged. The JVM class is named TestSeedsKt rather than the TestSeedsKtKt that this
 * file's name would give.
 */
@file:JvmName("TestSeedsKt")

package app.host.session

import app.host.persistence.Database

fun seedRepository(db: Database, id: String, canonicalPath: String = "/test/repo", displayName: String = "Test Repo") =
    TestSeeds.seedRepository(db, id, canonicalPath, displayName)

/**
 * A positional three-argument call resolves to the repoId overload, because Kotlin prefers a
 * candidate that needs no default values.
 */
fun seedWorktree(db: Database, repositoryId: String, worktreeId: String, branch: String = "main", canonicalPath: String = "/test/$worktreeId", sessionId: String? = null, agentRunId: String? = null) =
    TestSeeds.seedWorktree(db, repositoryId, worktreeId, branch, canonicalPath, sessionId, agentRunId)

fun seedSession(db: Database, id: String, ownerAgentId: String = "agent-test", objective: String = "test session") =
    TestSeeds.seedSession(db, id, ownerAgentId, objective)

/** The same seeding for callers that name the repository `repoId`, as the scope-claim tables do. */
fun seedWorktree(db: Database, repoId: String, worktreeId: String) = TestSeeds.seedWorktree(db, repoId, worktreeId)
