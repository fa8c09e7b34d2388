/*
 * Exposes the commercial services over HTTP. Each handler reads its JSON body and path parameters,
 * passes them to the matching service and answers with the result: 201 where something is created,
 * 200 where an existing record changes or is read. Every handler runs inside staff, which checks
 * HQ access first and then turns the services' exceptions into error responses, so a refusal
 * raised anywhere in a handler, including the tenant lookup, becomes a status code. Each actor id
 * passed on (proposer, promoter, provisioning actor, payment recorder, reinvestment decider,
 * benchmark reviewer) comes from the signed-in human.
 */
package app.host.commercial

import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountBillingState
import app.host.executive.ControlledEvolutionVersion
import app.host.executive.EvolutionObservation
import app.host.executive.EvolutionProposal
import app.host.executive.EvolutionWeakness
import app.host.executive.ExecutiveEvolutionException
import app.host.executive.ExecutiveEvolutionService
import app.host.hq.HqAccessAuthorizer
import app.host.hq.withHqAccess
import app.shared.contracts.http.AddBenchmarkCaseRequest
import app.shared.contracts.http.AdvanceProvisioningRequest
import app.shared.contracts.http.CommercialExecutivePlanRequest
import app.shared.contracts.http.CompleteBenchmarkRunRequest
import app.shared.contracts.http.CreateCommercialCustomerRequest
import app.shared.contracts.http.CreateCommercialTenantRequest
import app.shared.contracts.http.DecideReinvestmentRequest
import app.shared.contracts.http.DefineBenchmarkRequest
import app.shared.contracts.http.ErrorResponse
import app.shared.contracts.http.OpenOutcomeFollowUpRequest
import app.shared.contracts.http.OpenPricingExperimentRequest
import app.shared.contracts.http.PromoteEvolutionRequest
import app.shared.contracts.http.ProposeReinvestmentRequest
import app.shared.contracts.http.RecordAutonomousActionRequest
import app.shared.contracts.http.RecordBenchmarkAssessmentRequest
import app.shared.contracts.http.RecordCapitalMetricsRequest
import app.shared.contracts.http.RecordCommercialDecisionRequest
import app.shared.contracts.http.RecordHumanInterventionRequest
import app.shared.contracts.http.RecordQuoteOutcomeRequest
import app.shared.contracts.http.RecordRoiCostRequest
import app.shared.contracts.http.RecordRoiValueRequest
import app.shared.contracts.http.RevokeGateRequest
import app.shared.contracts.http.StartBenchmarkRunRequest
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.PaymentEvidence
import app.shared.domain.PaymentEvidenceKind
import app.shared.domain.TenantContext
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import kotlinx.datetime.Clock

/**
 * The operating company's own commercial records, for the host's owner or Founder HQ staff only
 * ([access] admits them, as it does on the HQ routes; a customer gets 403 `HQ_ACCESS_DENIED`):
 * customers and their tenants, an Executive's provisioning steps, subscriptions and entitlements,
 * Executive decisions with their follow-ups, the ROI ledger, pricing experiments, revenue-funded
 * reinvestments with capital metrics, benchmarks of the Executive against other comparators and the
 * Human Dependency Index; and an Executive's governed evolution under `/evolution` (an observation,
 * the weakness it shows, a proposal in the signed-in human's name, a controlled version, then
 * promotion by another reviewer or rollback; a refused step answers 409 `EVOLUTION_REFUSED`).
 * Install below `protectRoutes`. Work under `/tenants/{tenantId}` runs in that stored ACTIVE tenant's scope (an
 * unknown or offboarded one answers 404). A subscription is paid only on [paymentState], the payment
 * provider's own answer for the tenant: no body carries payment evidence. Refusals answer as the
 * proof routes do (400 `INVALID_REQUEST`, 404 `NOT_FOUND`); a step the provisioning machine does
 * not allow answers 409 `PROVISIONING_REFUSED`, and PAYMENT_VERIFIED before one of the tenant's
 * subscriptions has its payment verified 409 `PROVISIONING_DENIED` (audited); a benchmark run
 * completed before every assessment is in answers 409 `BENCHMARK_INCOMPLETE` and stays COLLECTING.
 * Who decides a reinvestment or reviews a benchmark case is the signed-in staff member, never a field.
 */
fun Route.commercialBusinessRoutes(
    access: HqAccessAuthorizer,
    customers: CommercialCustomerService,
    instances: ExecutiveInstanceCommerceService,
    decisions: CommercialDecisionService,
    roi: RoiLedgerService,
    pricing: PricingExperimentService,
    paymentState: suspend (tenantId: String) -> AccountAuthControlPlaneResult<AccountBillingState>,
    infrastructure: InfrastructureService,
    benchmarks: BenchmarkService,
    humanDependency: HumanDependencyService,
    evolution: ExecutiveEvolutionService,
) {
    // The observation, weakness and version bodies go to the evolution service unchanged; only the
    // proposal has a field overwritten before the service sees it.
    route("/evolution") {
        post("/observations") { staff(access) { call.respond(HttpStatusCode.Created, evolution.recordObservation(call.receive<EvolutionObservation>())) } }
        post("/weaknesses") { staff(access) { call.respond(HttpStatusCode.Created, evolution.identifyWeakness(call.receive<EvolutionWeakness>())) } }
        // Any proposerId sent in the body is replaced with the caller's user id, so a proposal can
        // only be filed in the name of whoever is signed in.
        post("/proposals") {
            staff(access) { human ->
                call.respond(HttpStatusCode.Created, evolution.proposeChange(call.receive<EvolutionProposal>().copy(proposerId = human.userId)))
            }
        }
        post("/versions") { staff(access) { call.respond(HttpStatusCode.Created, evolution.implementControlledVersion(call.receive<ControlledEvolutionVersion>())) } }
        // The role comes from the body, but the promoting user is the signed-in human; the service
        // receives both and decides whether this reviewer may promote. A refusal surfaces as
        // ExecutiveEvolutionException and is answered 409 by staff.
        post("/versions/{versionId}/promotion") {
            staff(access) { human ->
                val role = call.receive<PromoteEvolutionRequest>().operatorRole
                call.respond(evolution.promoteUnderAuthority(call.parameters["versionId"]!!, human.userId, role))
            }
        }
        // Rollback reuses RevokeGateRequest only to carry the reason. The versionId parameter is
        // part of the matched path template, so it is present whenever this handler runs.
        post("/versions/{versionId}/rollback") {
            staff(access) { call.respond(evolution.rollback(call.parameters["versionId"]!!, call.receive<RevokeGateRequest>().reason)) }
        }
    }
    // Only legalName is taken from the body. A blank name fails the service's require and is
    // answered 400 INVALID_REQUEST.
    post("/customers") {
        staff(access) { call.respond(HttpStatusCode.Created, customers.createCustomer(call.receive<CreateCommercialCustomerRequest>().legalName)) }
    }
    // The customer id comes from the path and the environment from the body. An unknown customer
    // fails requireNotNull, which throws IllegalArgumentException, so it answers 400 rather than
    // 404.
    post("/customers/{customerId}/tenants") {
        staff(access) {
            val request = call.receive<CreateCommercialTenantRequest>()
            call.respond(HttpStatusCode.Created, customers.createTenant(call.parameters["customerId"]!!, request.environment))
        }
    }
    // Every tenant-scoped handler below calls inTenant, so access is checked before the tenant is
    // looked up.
    route("/tenants/{tenantId}") {
        // Access is checked first, then tenantContext reads the tenant back from the store. An
        // unknown or non-ACTIVE tenant throws TenantScopeException inside staff's try and is
        // answered 404 before the body is read or any service runs.
        suspend fun RoutingContext.inTenant(block: suspend (TenantContext, AuthenticatedHuman) -> Unit) =
            staff(access) { human -> block(customers.tenantContext(call.parameters["tenantId"]!!), human) }

        // The actor recorded on the transition is the signed-in human. The payment guard from the
        // instance service goes with every step, so the guard, not this handler, decides whether
        // PAYMENT_VERIFIED is allowed.
        post("/provisioning") {
            inTenant { ctx, human ->
                val request = call.receive<AdvanceProvisioningRequest>()
                call.respond(customers.advanceProvisioning(ctx, request.reality, request.to, request.reason, human.userId, instances.paymentGuard))
            }
        }
        // The executive and plan come from the body; the tenant comes only from the resolved
        // context.
        post("/subscriptions") {
            inTenant { ctx, _ ->
                val request = call.receive<CommercialExecutivePlanRequest>()
                call.respond(HttpStatusCode.Created, instances.createSubscription(ctx, request.executiveId, request.plan))
            }
        }
        // Payment is never taken from the request. The handler asks the provider for the tenant's
        // billing state and records evidence only when that answer is a Success whose status
        // equals PAID.
        post("/subscriptions/{subscriptionId}/payment-verification") {
            inTenant { ctx, human ->
                val answer = paymentState(ctx.tenantId)
                // This stays null for a Failure, for a Success whose status is not ACTIVE, and for
                // any other result kind.
                val paid = (answer as? AccountAuthControlPlaneResult.Success)?.value?.takeIf { it.status == PAID }
                if (paid == null) {
                    // A Failure is described by its status and code. Every other unpaid answer
                    // reads "no paid subscription".
                    val said = (answer as? AccountAuthControlPlaneResult.Failure)?.let { "${it.status} ${it.code}" } ?: "no paid subscription"
                    // The Unit returned by respond ends the block early, so no evidence is built
                    // and the subscription is left as it was.
                    return@inTenant call.respond(
                        HttpStatusCode.Conflict,
                        ErrorResponse("PAYMENT_NOT_VERIFIED", "The payment provider answers $said for ${ctx.tenantId}; the subscription stays PAYMENT_PENDING"),
                    )
                }
                // The reference is built from the billing answer. For example, tenant t1 on plan
                // pro paid through X gives "billing:t1:pro:X", so the same paid period always
                // yields the same reference. The signed-in human's id goes in
                // recordedByEvidenceId.
                val evidence = PaymentEvidence(
                    reference = "billing:${paid.tenantId}:${paid.planKey}:${paid.paidThroughUtc}", provider = PAYMENT_PROVIDER,
                    kind = PaymentEvidenceKind.EXTERNAL_VERIFIED, issuedAt = Clock.System.now(), recordedByEvidenceId = human.userId,
                )
                call.respond(instances.recordPaymentVerification(ctx, call.parameters["subscriptionId"]!!, evidence))
            }
        }
        // Issuing an entitlement uses the same executive-and-plan body as creating a subscription.
        post("/entitlements") {
            inTenant { ctx, _ ->
                val request = call.receive<CommercialExecutivePlanRequest>()
                call.respond(HttpStatusCode.Created, instances.issueEntitlement(ctx, request.executiveId, request.plan))
            }
        }
        // Only the reason is read from the body. An unknown entitlement surfaces as
        // EntitlementException and is answered 404 by staff.
        post("/entitlements/{entitlementId}/revoke") {
            inTenant { ctx, _ ->
                call.respond(instances.revokeEntitlement(ctx, call.parameters["entitlementId"]!!, call.receive<RevokeGateRequest>().reason))
            }
        }
        // The request fields are passed positionally, in the order recordDecision declares them.
        // Reordering them would send values to the wrong parameters wherever neighbouring types
        // match.
        post("/decisions") {
            inTenant { ctx, _ ->
                val r = call.receive<RecordCommercialDecisionRequest>()
                call.respond(
                    HttpStatusCode.Created,
                    decisions.recordDecision(
                        ctx, r.instanceId, r.context, r.decision, r.action, r.expectedOutcome, r.reasoningSummary, r.confidence,
                        r.alternatives, r.riskAssessment, r.evidenceRefs, r.followUpAfter,
                    ),
                )
            }
        }
        // The decision id comes from the path. The expected outcome and due time come from the
        // body.
        post("/decisions/{decisionId}/follow-ups") {
            inTenant { ctx, _ ->
                val request = call.receive<OpenOutcomeFollowUpRequest>()
                call.respond(HttpStatusCode.Created, decisions.openOutcomeFollowUp(ctx, call.parameters["decisionId"]!!, request.expectedOutcome, request.dueAt))
            }
        }
        // A cost carries one evidence reference.
        post("/roi/costs") {
            inTenant { ctx, _ ->
                val r = call.receive<RecordRoiCostRequest>()
                call.respond(HttpStatusCode.Created, roi.recordCost(ctx, r.category, r.amount, r.currency, r.description, r.evidenceRef))
            }
        }
        // A value carries a classification plus separate observation and attribution evidence
        // references.
        post("/roi/values") {
            inTenant { ctx, _ ->
                val r = call.receive<RecordRoiValueRequest>()
                call.respond(
                    HttpStatusCode.Created,
                    roi.recordValue(ctx, r.category, r.amount, r.currency, r.description, r.classification, r.observationEvidenceRef, r.attributionEvidenceRef),
                )
            }
        }
        get("/roi/totals") { inTenant { ctx, _ -> call.respond(roi.totals(ctx)) } }
        // An experiment is opened for one reality and executive, with a list price, currency and
        // segment.
        post("/pricing-experiments") {
            inTenant { ctx, _ ->
                val r = call.receive<OpenPricingExperimentRequest>()
                call.respond(HttpStatusCode.Created, pricing.openExperiment(ctx, r.reality, r.executiveId, r.listPrice, r.currency, r.segment))
            }
        }
        // Recording a quote changes an existing experiment, so the answer is 200 rather than 201.
        post("/pricing-experiments/{experimentId}/quote") {
            inTenant { ctx, _ ->
                val r = call.receive<RecordQuoteOutcomeRequest>()
                call.respond(
                    pricing.recordQuoteOutcome(
                        ctx, call.parameters["experimentId"]!!, r.quotedPrice, r.discount, r.accepted, r.objection, r.hoursToAnswer, r.discountReason,
                    ),
                )
            }
        }
        // A proposal carries the current and projected cost alongside the limitation observed and
        // the capability it protects.
        post("/reinvestments") {
            inTenant { ctx, _ ->
                val r = call.receive<ProposeReinvestmentRequest>()
                call.respond(
                    HttpStatusCode.Created,
                    infrastructure.proposeReinvestment(ctx, r.resource, r.currentCost, r.limitationObserved, r.projectedCost, r.capabilityProtected, r.costPerConversionImpact),
                )
            }
        }
        // Only the decision value comes from the body; the decider is the signed-in human.
        post("/reinvestments/{entryId}/decision") {
            inTenant { ctx, human ->
                val decision = call.receive<DecideReinvestmentRequest>().decision
                call.respond(infrastructure.decideReinvestment(ctx, call.parameters["entryId"]!!, decision, human.userId))
            }
        }
        // Founder capital and revenue-funded spend are recorded together, with their evidence
        // references.
        post("/capital-metrics") {
            inTenant { ctx, _ ->
                val r = call.receive<RecordCapitalMetricsRequest>()
                call.respond(
                    HttpStatusCode.Created,
                    infrastructure.recordCapitalMetrics(ctx, r.founderInfrastructureCapitalUsd, r.revenueFundedInfrastructureUsd, r.evidenceRefs),
                )
            }
        }
        // A benchmark definition fixes the dimensions and comparator categories that later cases
        // and assessments are scored against.
        post("/benchmarks") {
            inTenant { ctx, _ ->
                val r = call.receive<DefineBenchmarkRequest>()
                call.respond(HttpStatusCode.Created, benchmarks.defineBenchmark(ctx, r.name, r.description, r.dimensions, r.comparatorCategories))
            }
        }
        post("/benchmarks/{definitionId}/cases") {
            inTenant { ctx, _ ->
                val r = call.receive<AddBenchmarkCaseRequest>()
                call.respond(HttpStatusCode.Created, benchmarks.addCase(ctx, call.parameters["definitionId"]!!, r.title, r.input))
            }
        }
        // A run is started for the listed case ids of the definition named in the path.
        post("/benchmarks/{definitionId}/runs") {
            inTenant { ctx, _ ->
                val caseIds = call.receive<StartBenchmarkRunRequest>().caseIds
                call.respond(HttpStatusCode.Created, benchmarks.startRun(ctx, call.parameters["definitionId"]!!, caseIds))
            }
        }
        // The reviewer passed to the service is the signed-in human; the case, comparator and
        // dimension scores come from the body.
        post("/benchmark-runs/{runId}/assessments") {
            inTenant { ctx, human ->
                val r = call.receive<RecordBenchmarkAssessmentRequest>()
                call.respond(HttpStatusCode.Created, benchmarks.recordAssessment(ctx, call.parameters["runId"]!!, r.caseId, r.comparator, human.userId, r.dimensions))
            }
        }
        // When assessments are missing, the service throws BenchmarkIncompleteException, which
        // staff answers with 409.
        post("/benchmark-runs/{runId}/complete") {
            inTenant { ctx, _ ->
                val comparators = call.receive<CompleteBenchmarkRunRequest>().comparators
                call.respond(benchmarks.completeRun(ctx, call.parameters["runId"]!!, comparators))
            }
        }
        // Each intervention records its minutes and whether it was a hidden rescue, for the
        // dependency metrics read below.
        post("/human-interventions") {
            inTenant { ctx, _ ->
                val r = call.receive<RecordHumanInterventionRequest>()
                call.respond(HttpStatusCode.Created, humanDependency.recordIntervention(ctx, r.kind, r.description, r.minutes, r.hiddenRescue))
            }
        }
        // Autonomous actions are recorded with only a success flag and a description.
        post("/autonomous-actions") {
            inTenant { ctx, _ ->
                val r = call.receive<RecordAutonomousActionRequest>()
                call.respond(HttpStatusCode.Created, humanDependency.recordAutonomousAction(ctx, r.succeeded, r.description))
            }
        }
        get("/human-dependency") { inTenant { ctx, _ -> call.respond(humanDependency.metrics(ctx)) } }
    }
}

/** The provider named on evidence read from the account control plane's billing answer. */
private const val PAYMENT_PROVIDER = "account-control-plane"

/** The billing status of a paid subscription. */
private const val PAID = "ACTIVE"

/** Runs [block] for a caller [access] admits, answering the services' refusals. */
private suspend fun RoutingContext.staff(access: HqAccessAuthorizer, block: suspend (AuthenticatedHuman) -> Unit) =
    withHqAccess(access) { context ->
        try {
            // Catch clauses are tried top to bottom. The named exceptions are matched before the
            // general IllegalArgumentException and IllegalStateException ones, and any other
            // exception leaves staff unanswered here.
            block(context.human)
        } catch (refused: IllegalProvisioningTransition) {
            // Each error body falls back to a fixed word when the exception carries no message.
            call.respond(HttpStatusCode.Conflict, ErrorResponse("PROVISIONING_REFUSED", refused.message ?: "refused"))
        } catch (denied: ProvisioningGuardException) {
            // By the time this arrives, advanceProvisioning's finally block has already appended
            // the PROVISIONING_DENIED audit entry.
            call.respond(HttpStatusCode.Conflict, ErrorResponse("PROVISIONING_DENIED", denied.message ?: "denied"))
        } catch (refused: ExecutiveEvolutionException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("EVOLUTION_REFUSED", refused.message ?: "refused"))
        } catch (incomplete: BenchmarkIncompleteException) {
            call.respond(HttpStatusCode.Conflict, ErrorResponse("BENCHMARK_INCOMPLETE", incomplete.message ?: "incomplete"))
        } catch (missing: TenantScopeException) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", missing.message ?: "not found"))
        } catch (missing: EntitlementException) {
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", missing.message ?: "not found"))
        } catch (invalid: IllegalArgumentException) {
            // Failed require and requireNotNull checks in the services land here and answer 400.
            call.respond(HttpStatusCode.BadRequest, ErrorResponse("INVALID_REQUEST", invalid.message ?: "invalid request"))
        } catch (missing: IllegalStateException) {
            // IllegalStateException, as thrown by check or error, is answered as a missing record,
            // 404 NOT_FOUND.
            call.respond(HttpStatusCode.NotFound, ErrorResponse("NOT_FOUND", missing.message ?: "not found"))
        }
    }
