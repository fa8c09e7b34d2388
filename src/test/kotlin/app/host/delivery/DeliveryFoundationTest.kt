/*
 * Tests whether a foundation publication candidate is admitted, and how foundation failure codes
 * map to delivery states. For each case, input() writes a consistent set of operational files.
 * These are a request at requestPath plus the manifest, test platform, report, binding and review
 * it points to, each paired in the request with the hash that write() returns. A test then changes
 * one file or field and expects candidate() to fail with a specific message or DeliveryGate state.
 * The fixture is lazy so JUnit has set the TempDir before DeliveryFixture receives it.
 */
package app.host.delivery

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DeliveryFoundationTest {
  @TempDir lateinit var temporary: Path
  private val fixture by lazy { DeliveryFixture(temporary) }
  private val requestPath = "Artifacts/FoundationPublication/controlled.json"
  /**
   * The single passed case name, used in input()'s default summary and in the request's case list;
   * the receipt test also duplicates it to break the count.
   */
  private val case = "app.host.delivery.ControlledFoundationTest#controlled positive case"

  @Test
  fun `foundation remote failures stay external while local invalid proof and authority retain their own states`() {
    // Only REMOTE_FAILED maps to an external block; VALIDATION and GIT_FAILED both fall to
    // BLOCKED_INTERNAL.
    assertEquals(DeliveryState.BLOCKED_EXTERNAL, deliveryFoundationFailureState("REMOTE_FAILED"))
    assertEquals(DeliveryState.STATE_CONFLICT, deliveryFoundationFailureState("STATE_CONFLICT"))
    assertEquals(DeliveryState.BLOCKED_HUMAN, deliveryFoundationFailureState("AUTHORITY_DENIED"))
    assertEquals(DeliveryState.BLOCKED_INTERNAL, deliveryFoundationFailureState("VALIDATION"))
    assertEquals(DeliveryState.BLOCKED_INTERNAL, deliveryFoundationFailureState("GIT_FAILED"))
  }

  @Test
  fun `foundation request pointers are denied before unrelated metadata can be opened`() {
    val base = input()
    // The manifest pointer is redirected to Mission/config.json, which must be refused with the
    // "bounded operational receipts" message.
    val request = base.copy(manifest = "Mission/config.json")
    write(requestPath, deliveryJson.encodeToString(request))
    assertFailsWith<IllegalArgumentException> { candidate() }.message.orEmpty().let {
      assertTrue("bounded operational receipts" in it)
    }
    // The same path is also refused when it is passed directly as the request path.
    assertFailsWith<IllegalArgumentException> {
      DeliveryFoundationCandidate(
          fixture.config(), fixture.store, "Mission/config.json", fixture.boundary)
    }
  }

  @Test
  fun `foundation cannot use self denied stale or invented human review`() {
    // The cases are a review by the acting authority itself, a review with approved false, and a
    // review whose tree ("b" x40) differs from the manifest tree ("a" x40). Each call to input()
    // rewrites every file, so one case cannot leak into the next.
    listOf(
            Triple(fixture.authority.actorId, true, "a".repeat(40)),
            Triple("independent-controlled-reviewer", false, "a".repeat(40)),
            Triple("independent-controlled-reviewer", true, "b".repeat(40)))
        .forEach { (reviewer, approved, tree) ->
          input(reviewer = reviewer, approved = approved, tree = tree)
          assertFailsWith<IllegalArgumentException> { candidate() }.message.orEmpty().let {
            assertTrue("independent static review" in it)
          }
        }
    input()
    val review = "Artifacts/PublicationCandidate/attempt-20/foundation-review.json"
    val text = Files.readString(fixture.operational.resolve(review))
    // The edited review now claims genuine human authority, while the request still carries the
    // hash of the unedited text; admission must still be refused.
    write(review, text.replace("\"genuineHumanAuthority\":false", "\"genuineHumanAuthority\":true"))
    assertFailsWith<IllegalArgumentException> { candidate() }.message.orEmpty().let {
      assertTrue("independent static review" in it)
    }
  }

  @Test
  fun `zero skipped failed missing or inconsistent test receipts deny foundation admission`() {
    // A single discovered, started and succeeded test with one passed case is the accepted
    // baseline; each copy below breaks exactly one part of it.
    val good = DeliveryExecutedTestSummary(1, 1, 1, 0, 0, 0, 0, listOf(case), emptyList())
    // The variants are zero tests, an abort with two discovered, one failure, one skip, an empty
    // passed list, and a duplicated passed case.
    listOf(
            good.copy(discovered = 0, started = 0, succeeded = 0, passedCases = emptyList()),
            good.copy(discovered = 2, aborted = 1),
            good.copy(failed = 1),
            good.copy(skipped = 1),
            good.copy(passedCases = emptyList()),
            good.copy(passedCases = listOf(case, case)))
        .forEach { test ->
          input(test)
          assertFailsWith<IllegalArgumentException> { candidate() }.message.orEmpty().let {
            assertTrue("positive skip-free" in it)
          }
        }
  }

  @Test
  fun `foundation cannot reuse installed tests from a different tree base image or report`() {
    // The pairs swap the candidate tree, the source base SHA and the image SHA-256 inside the
    // binding file, so each binding field in turn stops matching the manifest or platform.
    listOf(
            "a".repeat(40) to "d".repeat(40),
            "b".repeat(40) to "d".repeat(40),
            "f".repeat(64) to "d".repeat(64))
        .forEach { (before, after) ->
          val request = input()
          val original = Files.readString(fixture.operational.resolve(request.executedTests))
          write(request.executedTests, original.replace(before, after))
          assertFailsWith<IllegalArgumentException> { candidate() }.message.orEmpty().let {
            assertTrue("exact foundation tree" in it)
          }
        }
    input()
    // A zero-test report replaces the bound one, so its content no longer matches the reportSha256
    // recorded in the binding.
    write(
        "Evidence/Runtime/Foundation/controlled/report.json",
        deliveryJson.encodeToString(
            DeliveryExecutedTestSummary(0, 0, 0, 0, 0, 0, 0, emptyList(), emptyList())))
    assertFailsWith<IllegalArgumentException> { candidate() }.message.orEmpty().let {
      assertTrue("exact foundation tree" in it)
    }
  }

  @Test
  fun `foundation rejects oversized symlinked metadata and a non bound running image`() {
    input()
    // A fully consistent input still ends in a BLOCKED_EXTERNAL gate; the image jar named by the
    // platform is never written.
    assertEquals(
        DeliveryState.BLOCKED_EXTERNAL, assertFailsWith<DeliveryGate> { candidate() }.state)
    // The request grows to one character over two million and is rejected as oversized.
    write(requestPath, "x".repeat(2_000_001))
    assertFailsWith<IllegalArgumentException> { candidate() }.message.orEmpty().let {
      assertTrue("oversized" in it)
    }
    Files.delete(fixture.operational.resolve(requestPath))
    val target = Files.writeString(temporary.resolve("outside-request.json"), "{}")
    // The request becomes a symlink to a file outside the operational tree, which yields a
    // BLOCKED_INTERNAL gate rather than an argument error.
    Files.createSymbolicLink(fixture.operational.resolve(requestPath), target)
    assertEquals(DeliveryState.BLOCKED_INTERNAL, assertFailsWith<DeliveryGate> { candidate() }.state)
  }

  private fun candidate() =
      DeliveryFoundationCandidate(fixture.config(), fixture.store, requestPath, fixture.boundary)

  /**
   * Resolves the path through the boundary, creates its parent directories and returns
   * deliveryHash of the text, which input() records in the request.
   */
  private fun write(relative: String, text: String): String {
    val path = fixture.boundary.sourcePath(fixture.operational, relative)
    Files.createDirectories(path.parent)
    Files.writeString(path, text)
    return deliveryHash(text)
  }

  /**
   * The defaults produce the baseline state; the parameters vary only the test summary and the
   * review.
   */
  private fun input(
      tests: DeliveryExecutedTestSummary =
          DeliveryExecutedTestSummary(1, 1, 1, 0, 0, 0, 0, listOf(case), emptyList()),
      reviewer: String = "independent-controlled-reviewer",
      approved: Boolean = true,
      tree: String = "a".repeat(40),
  ): DeliveryFoundationRequest {
    val candidate = "Artifacts/PublicationCandidate/attempt-20/manifest.json"
    val platform = "Artifacts/TestPlatform/controlled-foundation/manifest.json"
    val report = "Evidence/Runtime/Foundation/controlled/report.json"
    val binding = "Evidence/Runtime/Foundation/controlled/test-binding.json"
    val review = "Artifacts/PublicationCandidate/attempt-20/foundation-review.json"
    // The tree "a" x40 and baseSha "b" x40 must equal the binding's candidateTree and
    // sourceBaseSha, and the review tree by default.
    val manifest =
        buildJsonObject {
              put("repository", "example-org/example-repo")
              put("baseSha", "b".repeat(40))
              put("tree", "a".repeat(40))
              put("localHeadAtFreeze", "c".repeat(40))
              put("branch", "feat/controlled-context")
              put("worktree", fixture.repo.toString())
              put(
                  "files",
                  buildJsonObject {
                    put(
                        "owned.kt",
                        buildJsonObject {
                          put("gitBlobId", "d".repeat(40))
                          put("sha256", "e".repeat(64))
                          put("mode", "100644")
                        })
                  })
            }
            .toString()
    val image = fixture.operational.resolve("Artifacts/controlled-main.jar").toString()
    // The platform maps the image path to "f" x64, the binding's imageSha256, and owned.kt to "e"
    // x64, the manifest's sha256.
    val testPlatform =
        DeliveryTestPlatform(
            2,
            System.getProperty("java.home"),
            emptyList(),
            emptyList(),
            emptyList(),
            "controlled-plugin",
            image,
            mapOf(image to "f".repeat(64)),
            mapOf("owned.kt" to "e".repeat(64)),
            listOf("services/host/src/main/kotlin"))
    val reviewText =
        buildJsonObject {
              put("candidateTree", tree)
              put("reviewerId", reviewer)
              put("approved", approved)
              put("reviewType", "INDEPENDENT_STATIC_CODE_REVIEW")
              put("genuineHumanAuthority", false)
            }
            .toString()
    // The report is written first so that its hash can go into the binding text.
    val reportHash = write(report, deliveryJson.encodeToString(tests))
    val bindingText =
        buildJsonObject {
              put("candidateTree", "a".repeat(40))
              put("sourceBaseSha", "b".repeat(40))
              put("imageSha256", "f".repeat(64))
              put("report", report)
              put("reportSha256", reportHash)
            }
            .toString()
    val manifestHash = write(candidate, manifest)
    // The count 1 and the list holding the one case describe the same single passed test.
    val request =
        DeliveryFoundationRequest(
            1,
            candidate,
            manifestHash,
            platform,
            write(platform, deliveryJson.encodeToString(testPlatform)),
            binding,
            write(binding, bindingText),
            1,
            listOf(case),
            review,
            write(review, reviewText))
    // The request is written last, after every file it references exists, and is returned so tests
    // can find those paths.
    write(requestPath, deliveryJson.encodeToString(request))
    return request
  }
}
