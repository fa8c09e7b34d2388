/*
 * Tests controller alignment when a signed receipt and transition for a next controller are
 * already stored, but the seed grant's controller list still ends with their predecessor. Both
 * artifacts are saved before the writer prepares alignment. The test then checks two things: the
 * intent's original grant still ends with the controller at index 2 of the seed grant, and the
 * active artifact is unchanged.
 */
package app.host.delivery

import kotlin.test.assertEquals

internal suspend fun DeliverySerializedWritersTest.orphanReceiptAlignment() = Fixture().use {
    val seed = prepareAssessmentAlignmentSeed(it)
    val writer = it.writerWithCaller { seed.runtimeHash }
    // Snapshot of the active artifact. It is hashed into both signed records and compared again at
    // the end.
    val activeBefore = it.f.store.readArtifact(seed.activeRef)
    // The nonce also keys the transition path below, so the receipt directory and transition
    // reference point at the same controller.
    val orphanController = seed.grant.controllers.last().copy(
        controllerIdentity = 444L, activeGeneration = 4L,
        nonce = "controlled-orphan-next-controller"
    )
    val orphanReceiptRef = DeliveryReviewControllerCompatibility.directory(
        seed.plan, "controlled-orphan"
    ) + "/receipt.json"
    // The receipt is signed over its own JSON encoding before the signature is set, then copied
    // with that signature.
    val orphanReceipt = DeliveryControllerAlignmentReceipt(
        assessed = seed.activeRef, assessedExact = deliveryHash(activeBefore),
        planHash = DeliverySerializedWriters.planHash(seed.plan), assessmentId = seed.grant.id,
        claimId = seed.grant.claimId, sessionId = seed.grant.turn.sessionId,
        controller = orphanController, runtimeHash = seed.runtimeHash,
        turnUuid = seed.target.id, expectedHeadOid = seed.target.expectedHead,
        sourceSnapshot = DeliverySourceSnapshot.capture(
            it.selected, seed.grant.turn.scopePaths, it.f.boundary
        ), bindings = emptyList(), alignedAt = "2026-10-13T02:00:00Z"
    ).let { receipt ->
        receipt.copy(signature = DeliveryNativeAttestation.sign(
            deliveryJson.encodeToString(DeliveryControllerAlignmentReceipt.serializer(), receipt),
            seed.keyProvider, it.credentials
        ))
    }
    // This signed text is what gets stored and hashed as receiptExact, so both must come from the
    // same encoding.
    val orphanReceiptText = deliveryJson.encodeToString(
        DeliveryControllerAlignmentReceipt.serializer(), orphanReceipt
    )
    it.f.store.saveArtifact(orphanReceiptRef, orphanReceiptText)
    // Links the seed grant's last controller to the orphan successor, reusing the receipt's
    // snapshot and time. It is signed the same way as the receipt and saved under the successor's
    // nonce.
    val orphanTransition = DeliveryControllerAlignmentTransition(
        planHash = DeliverySerializedWriters.planHash(seed.plan),
        assessmentId = seed.grant.id, claimId = seed.grant.claimId,
        sessionId = seed.grant.turn.sessionId, predecessor = seed.grant.controllers.last(),
        assessed = seed.activeRef, assessedExact = deliveryHash(activeBefore),
        successor = orphanController, receipt = orphanReceiptRef,
        receiptExact = deliveryHash(orphanReceiptText), expectedHeadOid = seed.target.expectedHead,
        sourceSnapshot = orphanReceipt.sourceSnapshot, turnUuid = seed.target.id,
        committedAt = orphanReceipt.alignedAt
    ).let { transition ->
        transition.copy(signature = DeliveryNativeAttestation.sign(
            deliveryJson.encodeToString(
                DeliveryControllerAlignmentTransition.serializer(), transition
            ), seed.keyProvider, it.credentials
        ))
    }.also { transition ->
        it.f.store.saveArtifact(
            DeliveryReviewControllerCompatibility.transitionRef(
                seed.plan, orphanController.nonce
            ), deliveryJson.encodeToString(
                DeliveryControllerAlignmentTransition.serializer(), transition
            )
        )
    }

    val intent = writer.prepareControllerAlignment(seed.plan, seed.requestRef)

    // Index 2 pins the expected predecessor, so alignment must not adopt the orphan controller
    // into the original grant.
    assertEquals(seed.grant.controllers[2], intent.originalGrant.controllers.last())
    assertEquals(activeBefore, it.f.store.readArtifact(seed.activeRef))
}
