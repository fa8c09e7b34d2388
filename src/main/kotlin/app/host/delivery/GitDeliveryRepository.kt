package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * The source repository of a delivery, worked with the real `git`: its head is the base a mission
 * freezes, and each run gets its own worktree on its own delivery branch from that base, so the
 * operator's checkout is never touched. Hooks are disabled for every call.
 */
class GitDeliveryRepository(private val configuration: DeliveryConfiguration, private val boundary: ColterPathBoundary) : DeliveryRepositoryPort {
    private val repository: Path = boundary.requireOwned(Path.of(configuration.repositoryPath))

    override fun head(): String {
        if (!Files.isDirectory(repository.resolve(".git")) && !Files.isRegularFile(repository.resolve(".git"))) {
            throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "Delivery repository $repository is not a git checkout")
        }
        return git(repository, "rev-parse", "--verify", "HEAD^{commit}").trim()
    }

    /**
     * Creates the run's worktree on its branch at the frozen base, or finds the one an earlier
     * attempt created; a branch or worktree that exists at another commit is a conflict.
     */
    override fun prepare(run: DeliveryRun): DeliveryRepositoryBinding {
        val mission = run.mission
        val worktree = boundary.requireOwned(Path.of(mission.worktree))
        val branchExists = runCatching { git(repository, "rev-parse", "--verify", "refs/heads/${mission.branch}") }.getOrNull()?.trim()
        if (Files.exists(worktree)) {
            val current = runCatching { git(worktree, "rev-parse", "--abbrev-ref", "HEAD").trim() }.getOrNull()
            if (current != mission.branch) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree is not on ${mission.branch}")
        } else {
            if (branchExists != null) throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Branch ${mission.branch} already exists outside its worktree")
            Files.createDirectories(worktree.parent)
            git(repository, "worktree", "add", "-b", mission.branch, worktree.toString(), mission.sourceBaseSha)
        }
        val head = git(worktree, "rev-parse", "HEAD").trim()
        if (run.sourceFinalSha == null && head != mission.sourceBaseSha) {
            throw DeliveryGate(DeliveryState.STATE_CONFLICT, "Worktree $worktree is at $head, not the frozen base ${mission.sourceBaseSha}")
        }
        return DeliveryRepositoryBinding(deliveryHash(repository.toString()).take(16), deliveryHash(worktree.toString()).take(16), emptyList())
    }

    private fun git(directory: Path, vararg arguments: String): String {
        val process = ProcessBuilder(listOf("git", "-c", "core.hooksPath=/dev/null", "-C", directory.toString()) + arguments)
            .redirectErrorStream(true).also { it.environment()["GIT_TERMINAL_PROMPT"] = "0" }.start()
        val output = process.inputStream.bufferedReader().readText()
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw DeliveryGate(DeliveryState.BLOCKED_EXTERNAL, "git ${arguments.first()} timed out", retryable = true)
        }
        if (process.exitValue() != 0) throw DeliveryGate(DeliveryState.BLOCKED_INTERNAL, "git ${arguments.first()} failed: ${output.trim().take(500)}")
        return output
    }
}
