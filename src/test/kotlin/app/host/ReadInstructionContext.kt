/*
 * Counts one read and checks that the run's instruction exists. It then runs git status in the
 * instruction worktree and returns the redacted porcelain output.
 */
package app.host

import app.host.persistence.InstructionRepository
import app.host.session.ShellExecutionBoundary
import app.shared.contracts.http.AgentRunDto
import app.shared.contracts.http.ToolOutputDto
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertIs

fun AgentResponseRuntimeTest.readInstructionContext(
    reads: AtomicInteger,
    run: AgentRunDto,
): String {
    reads.incrementAndGet()
    // Throws IllegalStateException if the run has no instruction id or no stored instruction
    // matches it.
    checkNotNull(InstructionRepository(db).byId(checkNotNull(run.instructionId)))
    // --no-optional-locks keeps git status from taking optional index locks.
    val result = ShellExecutionBoundary(broadcaster).runGit(
        File(tempDir, "instruction-worktree"),
        "--no-optional-locks",
        "status",
        "--porcelain",
    )
    // assertIs smart-casts result, so result.value can be read below.
    assertIs<ShellExecutionBoundary.Result.Ok<ToolOutputDto>>(result)
    assertEquals(0, result.value.exitCode)
    return checkNotNull(result.value.stdoutRedacted)
}
