package app.host.session

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.Test

/**
 * Delivery-owned Git authority and scoped mutation checks around ownership,
 * identity, branch state, index preservation and scope.
 */
class DeliveryGitBoundaryTest {
    private val shell = ShellExecutionBoundary(app.host.conversation.RealtimeBroadcaster())

    @Test fun foundation_publication_supports_an_explicit_greater_than_worker_scope_without_generated_execution() {
        val repo = repository(); val request = request(repo); val before = Files.readAllBytes(
            repo.resolve(".git/index")
        )
        // Twenty-five paths make a scope larger than a single worker's, so publication has to
        // accept an explicitly declared scope of this size.
        val paths = (1..25).map { "foundation-$it.txt" }
        val blobs = paths.associateWith { path ->
            Files.writeString(
                repo.resolve(path), "controlled exact foundation $path\n"
            ); command(
                repo, "add", "--", path
            ); GitService.GitDeliveryFileIdentity(
                command(
                    repo, "rev-parse", ":$path"
                ), "100644"
            )
        }
        // The tree is captured from a temporarily staged index and the original index bytes are
        // then written back, so the publication's tree and blobs exist while the index matches its
        // starting state.
        val tree = command(repo, "write-tree"); Files.write(repo.resolve(".git/index"), before)
        val policy = Policy(repo).also { value ->
            value.setScopePaths(paths); value.setSourceBaseSha(request.expectedHead); value.setPublication(
                GitService.GitDeliveryPublication("feat/foundation", tree, blobs)
            )
        }
        val result = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        ).publishDeliveryCandidate(request, "Controlled larger foundation")
        // The commit must touch exactly the declared paths, leave HEAD on the expected head and
        // leave the index byte-for-byte unchanged.
        val commit = assertIs<GitService.Result.Ok<String>>(result).value
        assertEquals(
            paths.toSet(), command(
                repo, "diff-tree", "--no-commit-id", "--name-only", "-r", commit
            ).lines().toSet()
        ); assertEquals(
            request.expectedHead, command(
            repo, "rev-parse", "HEAD"
        )
        ); assertEquals(
            before.toList(), Files.readAllBytes(
                repo.resolve(".git/index")
            ).toList()
        )
    }

    @Test fun ordinary_bindings_cannot_observe_or_push_a_separate_foundation_commit() {
        val repo = repository(); val request = request(repo)
        val git = GitService(shell, app.host.conversation.RealtimeBroadcaster(), Policy(repo))
        // Policy(repo) here has no publication set, so every foundation observation or push is
        // refused before any Git state can change.
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.deliveryCandidateCommit(
                    request, "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.remoteDeliveryCandidateHead(
                    request, "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.pushDeliveryCandidate(
                    request, "Denied"
                )
            ).code)
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
    }

    @Test fun foundation_binding_cannot_stage_commit_or_push_the_checked_out_branch() {
        val repo = repository(); val request = request(repo); val policy = Policy(repo)
        val publication = publication(repo, policy); val before = Files.readAllBytes(
            repo.resolve(".git/index")
        ).toList()
        val git = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        )
        // A foundation binding may only publish to its own ref, so staging, committing the staged
        // files or pushing the checked-out branch are all refused.
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.deliveryCommit(
                    request, listOf(
                        "owned.txt"
                    ), "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.deliveryCommitStaged(
                    request, publication.files, "Denied"
                )
            ).code)
        assertEquals("AUTHORITY_DENIED", assertIs<GitService.Result.Failure>(git.push(request)).code)
        assertEquals(request.expectedHead, command(repo, "rev-parse", "HEAD"))
        // The denied calls must leave the index exactly as it was, compared byte for byte.
        assertEquals(before, Files.readAllBytes(repo.resolve(".git/index")).toList())
    }

    @Test fun foundation_commit_observation_binds_exact_ref_parent_tree_operation_and_complete_tested_scope() {
        val repo = repository(); val request = request(repo); val policy = Policy(repo)
        val publication = publication(repo, policy)
        val git = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        )
        val message = "Controlled exact foundation operation"
        val commit = assertIs<GitService.Result.Ok<String>>(
            git.publishDeliveryCandidate(
                request, message
            )
        ).value
        // Once the publication names the created commit as its head, observation returns that same
        // commit for the same message.
        policy.setPublication(publication.copy(headSha = commit))
        assertEquals(
            commit, assertIs<GitService.Result.Ok<String>>(
                git.deliveryCandidateCommit(
                    request, message
                )
            ).value
        )
        // Each variant breaks one binding: a head that is not the published commit, a tree that is
        // really the parent commit, or a file mode that no longer matches the blob identity.
        for (wrong in listOf(
            publication.copy(headSha = request.expectedHead),
            publication.copy(
                tree = request.expectedHead!!, headSha = commit
            ),
            publication.copy(
                files = mapOf(
                    "owned.txt" to publication.files.getValue(
                        "owned.txt"
                    ).copy(mode = "100755")
                ), headSha = commit
            )
        )) {
            policy.setPublication(wrong)
            assertIs<GitService.Result.Failure>(git.deliveryCandidateCommit(request, message))
            assertIs<GitService.Result.Failure>(git.pushDeliveryCandidate(request, message))
            // A rejected observation or push must not move HEAD or rewrite the foundation ref.
            assertEquals(
                request.expectedHead, command(
                repo, "rev-parse", "HEAD"
            )
            ); assertEquals(commit, command(repo, "rev-parse", "refs/heads/feat/foundation"))
        }
        // The publication is correct again, so only the commit message differs, and that operation
        // mismatch is reported as STATE_CONFLICT.
        policy.setPublication(publication.copy(headSha = commit))
        assertEquals(
            "STATE_CONFLICT",
            assertIs<GitService.Result.Failure>(
                git.deliveryCandidateCommit(
                    request, "Different operation"
                )
            ).code
        )
    }

    @Test fun foundation_push_requires_committed_identity_and_owned_credentials_without_egress_or_metadata_changes() {
        val repo = repository(); val request = request(repo); val policy = Policy(repo)
        val publication = publication(repo, policy)
        val git = GitService(
            shell, app.host.conversation.RealtimeBroadcaster(), policy
        )
        val message = "Controlled credential admission"
        val commit = assertIs<GitService.Result.Ok<String>>(
            git.publishDeliveryCandidate(
                request, message
            )
        ).value
        // Before the policy records the committed head, a push fails as VALIDATION because there
        // is no committed identity to push.
        assertEquals(
            "VALIDATION",
            assertIs<GitService.Result.Failure>(
                git.pushDeliveryCandidate(request, message)
            ).code
        )
        policy.setPublication(publication.copy(headSha = commit))
        val before = Files.readAllBytes(
            repo.resolve(".git/index")
        ).toList()
        // Even with the committed identity bound, this request's credentials are not owned by the
        // policy, so pushing and reading the remote head are both denied.
        assertEquals(
            "AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.pushDeliveryCandidate(request, message)
            ).code
        )
        assertEquals(
            "AUTHORITY_DENIED",
            assertIs<GitService.Result.Failure>(
                git.remoteDeliveryCandidateHead(request, message)
            ).code
        )
        // A foreign credential, workspace, actor or expected head must each be rejected on its
        // own.
        for (wrong in listOf(
            request.copy(credential = "foreign"), request.copy(
                workspace = "foreign"
            ), request.copy(actor = "foreign"), request.copy(expectedHead = "0".repeat(40))
        )) assertIs<GitService.Result.Failure>(git.pushDeliveryCandidate(wrong, message))
        // The rejected pushes must leave both the index and HEAD unchanged.
        assertEquals(before, Files.readAllBytes(repo.resolve(".git/index")).toList())
        assertEquals(
            request.expectedHead, command(
            repo, "rev-parse", "HEAD"
        )
        )
    }

}
