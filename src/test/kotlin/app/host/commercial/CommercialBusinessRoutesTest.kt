/*
 * Exercises commercialBusinessRoutes over HTTP as the host's owner. routes builds an in-process
 * application with a principal injected at the routing root and the services of a
 * CommercialTestFixture, then runs the test body on Calls, which wraps the client with
 * path-prefixed helpers. Most tests first create a customer and tenant with tenant(), then work
 * through one area: provisioning, subscriptions and entitlements, decisions, ROI, pricing,
 * reinvestment and capital metrics, benchmarks, human dependency or evolution. Each checks both
 * accepted calls and refusals with their status and code. The billing answer is injected as a
 * lambda, so a test can switch the provider's verdict from unpaid to paid.
 */
package app.host.commercial

import app.host.InjectedPrincipalKey
import app.host.account.AccountAuthControlPlaneResult
import app.host.account.AccountBillingState
import app.host.executive.ExecutiveEvolutionService
import app.host.hq.HqAccessAuthorizer
import app.host.protectRoutes
import app.host.security.SecurityPrincipal
import app.shared.domain.AuthenticatedHuman
import app.shared.domain.HumanRole
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.hours
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The operating company's commercial records through `/api/commercial`, as the host's owner (and a customer refused). */
class CommercialBusinessRoutesTest {
    /**
     * One fixture per test instance. Under JUnit 5's default per-method lifecycle each test method
     * gets a new instance, and cleanup closes its fixture after the test.
     */
    private val fixture = CommercialTestFixture("colter-commercial-routes")

    @AfterEach fun cleanup() = fixture.close()

    /**
     * Any role can be given, but the user id is always user-1 with tenant list local. Responses
     * that name who acted are expected to carry user-1.
     */
    private fun human(role: HumanRole) =
        AuthenticatedHuman("user-1", "User One", "test", listOf("local"), listOf(role), Clock.System.now().plus(1.hours), true)

    /** The provider's billing answer: unpaid, as the account stand-in answers before its mark-paid call. */
    private val unpaid: suspend (String) -> AccountAuthControlPlaneResult<AccountBillingState> = { tenantId ->
        AccountAuthControlPlaneResult.Success(AccountBillingState(tenantId, null, null, true, true, false, false, false, null))
    }

    /**
     * Role and billing default to the owner and the unpaid answer. A test that calls routes twice,
     * as the first one does, gets two separate applications over the same fixture.
     */
    private fun routes(
        role: HumanRole = HumanRole.OWNER,
        billing: suspend (String) -> AccountAuthControlPlaneResult<AccountBillingState> = unpaid,
        test: suspend Calls.() -> Unit,
    ) = testApplication {
        application {
            // Defaults are encoded and unknown keys are ignored, so fields left at their default
            // values still appear in responses the tests read.
            install(ContentNegotiation) { json(Json { encodeDefaults = true; ignoreUnknownKeys = true }) }
            routing {
                attributes.put(InjectedPrincipalKey, SecurityPrincipal(human(role)))
                route("/api/commercial") {
                    protectRoutes(null)
                    commercialBusinessRoutes(
                        HqAccessAuthorizer.local(), fixture.customers, fixture.instances, fixture.decisions, fixture.roi, fixture.pricing, billing,
                        fixture.infrastructure, fixture.benchmark, fixture.humanDependency, ExecutiveEvolutionService(),
                    )
                }
            }
        }
        Calls(client).test()
    }

    /**
     * Receiver for every test body. Paths are relative to /api/commercial, post sends an empty
     * JSON object when no body is given, and field reads a top-level primitive as text, throwing
     * NullPointerException when the field is absent.
     */
    class Calls(private val client: HttpClient) {
        suspend fun post(path: String, body: String = "{}"): HttpResponse =
            client.post("/api/commercial$path") { contentType(ContentType.Application.Json); setBody(body) }
        suspend fun get(path: String): HttpResponse = client.get("/api/commercial$path")
        suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject
        suspend fun HttpResponse.field(name: String): String = json()[name]!!.jsonPrimitive.content

        /** Moves [tenant]'s CALDER along [states] one step each; gives the last answer. */
        suspend fun advance(tenant: String, vararg states: String): HttpResponse =
            states.map { post("$tenant/provisioning", """{"reality":"calder","to":"$it","reason":"step"}""") }.last()

        /** A customer and its tenant in [environment]; gives the tenant's path. */
        suspend fun tenant(environment: String = "RUNTIME_PROOF"): String {
            // The customer id from the first post is needed to create its tenant. The environment
            // defaults to RUNTIME_PROOF, and one test passes production instead.
            val customer = post("/customers", """{"legalName":"Acme Ltd"}""").field("customerId")
            return "/tenants/" + post("/customers/$customer/tenants", """{"environment":"$environment"}""").field("tenantId")
        }
    }

    @Test
    fun a_customer_and_tenant_are_created_and_provisioned_one_legal_step_at_a_time_and_a_customer_is_refused() {
        routes {
            val tenant = tenant()
            // This is the first legal step for a new tenant. Each later step reports the state it
            // left, so TENANT_CREATED reports CUSTOMER_CREATED and credits the signed-in user.
            assertEquals(HttpStatusCode.OK, post("$tenant/provisioning", """{"reality":"calder","to":"CUSTOMER_CREATED","reason":"signed"}""").status)
            val step = post("$tenant/provisioning", """{"reality":"calder","to":"TENANT_CREATED","reason":"tenant made"}""")
            assertEquals("CUSTOMER_CREATED", step.field("fromState"))
            assertEquals("user-1", step.field("occurredBy"))
            // Jumping from TENANT_CREATED straight to OPERATING is refused with 409
            // PROVISIONING_REFUSED, while an unknown tenant gets 404 rather than a refusal.
            val jump = post("$tenant/provisioning", """{"reality":"calder","to":"OPERATING","reason":"skip"}""")
            assertEquals(HttpStatusCode.Conflict, jump.status)
            assertEquals("PROVISIONING_REFUSED", jump.field("code"))
            assertEquals(HttpStatusCode.NotFound, post("/tenants/tenant-unknown/provisioning", """{"reality":"calder","to":"CUSTOMER_CREATED","reason":"x"}""").status)
        }
        // A second application, run as EXECUTIVE_USER, gets 403 on customer creation.
        routes(HumanRole.EXECUTIVE_USER) {
            assertEquals(HttpStatusCode.Forbidden, post("/customers", """{"legalName":"Self Service Co"}""").status)
        }
    }

    @Test
    fun a_subscription_stays_payment_pending_while_the_provider_answers_unpaid_and_an_entitlement_is_issued_then_revoked() {
        routes {
            val tenant = tenant()
            // With the unpaid billing answer, the new subscription stays PAYMENT_PENDING and its
            // payment check fails with 409 PAYMENT_NOT_VERIFIED.
            val subscription = post("$tenant/subscriptions", """{"executiveId":"calder","plan":"standard"}""")
            assertEquals("PAYMENT_PENDING", subscription.field("status"))
            val check = post("$tenant/subscriptions/${subscription.field("subscriptionId")}/payment-verification")
            assertEquals(HttpStatusCode.Conflict, check.status)
            assertEquals("PAYMENT_NOT_VERIFIED", check.field("code"))
            // An entitlement can still be issued against the pending subscription and reports that
            // status. Revoking it records the given reason.
            val entitlement = post("$tenant/entitlements", """{"executiveId":"calder","plan":"standard"}""")
            assertEquals("PAYMENT_PENDING", entitlement.field("subscriptionStatus"))
            val revoked = post("$tenant/entitlements/${entitlement.field("entitlementId")}/revoke", """{"reason":"trial ended"}""")
            assertEquals("REVOKED", revoked.field("status"))
            assertEquals("trial ended", revoked.field("statusReason"))
        }
    }

    @Test
    fun an_unpaid_tenants_provisioning_stops_at_payment_pending_with_the_guards_refusal_audited() {
        routes {
            val tenant = tenant()
            post("$tenant/subscriptions", """{"executiveId":"calder","plan":"standard"}""")
            // Six steps reach PAYMENT_PENDING. The next step, to PAYMENT_VERIFIED, is refused by
            // the payment guard with PROVISIONING_DENIED, unlike the PROVISIONING_REFUSED of an
            // illegal jump.
            advance(tenant, "CUSTOMER_CREATED", "TENANT_CREATED", "COMPANY_REALITY_CREATED", "EXECUTIVE_SELECTED", "COMMERCIAL_TERMS_ACCEPTED", "PAYMENT_PENDING")
            val refused = advance(tenant, "PAYMENT_VERIFIED")
            assertEquals(HttpStatusCode.Conflict, refused.status)
            assertEquals("PROVISIONING_DENIED", refused.field("code"))
            // The last provisioning audit entry is a colon-joined string of three parts: the code,
            // the from->to transition, and the guard's reason naming the tenant id without its
            // /tenants/ prefix.
            val audit = fixture.commercialRepo.loadCommercialAudit(tenant.removePrefix("/tenants/"), "provisioning", "calder").last()
            assertEquals("PROVISIONING_DENIED:PAYMENT_PENDING->PAYMENT_VERIFIED:no subscription of ${tenant.removePrefix("/tenants/")} has a verified payment", audit)
        }
    }

    @Test
    fun a_paid_answer_of_the_provider_verifies_a_production_subscription_as_external_evidence() {
        // This answer differs from the unpaid one in its subscription fields and flags, and the
        // test treats it only as a paid verdict.
        val paid: suspend (String) -> AccountAuthControlPlaneResult<AccountBillingState> = { tenantId ->
            AccountAuthControlPlaneResult.Success(AccountBillingState(tenantId, "ACTIVE", "standard", true, true, true, true, false, 1_900_000_000))
        }
        routes(billing = paid) {
            // For a production tenant with a paid answer, the subscription is verified with
            // EXTERNAL_VERIFIED evidence. The same six steps then succeed, and so does the
            // PAYMENT_VERIFIED step that the previous test saw refused.
            val tenant = tenant("production")
            val subscription = post("$tenant/subscriptions", """{"executiveId":"calder","plan":"standard"}""").field("subscriptionId")
            val verified = post("$tenant/subscriptions/$subscription/payment-verification")
            assertEquals("PAYMENT_VERIFIED", verified.field("status"), verified.bodyAsText())
            assertEquals("EXTERNAL_VERIFIED", verified.json()["paymentEvidence"]!!.jsonObject["kind"]!!.jsonPrimitive.content)
            advance(tenant, "CUSTOMER_CREATED", "TENANT_CREATED", "COMPANY_REALITY_CREATED", "EXECUTIVE_SELECTED", "COMMERCIAL_TERMS_ACCEPTED", "PAYMENT_PENDING")
            assertEquals(HttpStatusCode.OK, advance(tenant, "PAYMENT_VERIFIED").status)
        }
    }

    @Test
    fun a_decision_is_recorded_with_its_follow_up() {
        routes {
            val tenant = tenant()
            val decision = post(
                "$tenant/decisions",
                """{"instanceId":"inst-1","context":"Q3 cash","decision":"Delay hire","action":"hold","expectedOutcome":"Runway 9 months",
                   "reasoningSummary":"Cash below plan","confidence":70,"followUpAfter":"2030-01-01T00:00:00Z"}""",
            )
            assertEquals(HttpStatusCode.Created, decision.status)
            // The decision's followUpAfter comes back as the follow-up's dueAt, and the new
            // follow-up starts as PENDING.
            val followUp = post("$tenant/decisions/${decision.field("decisionId")}/follow-ups", """{"expectedOutcome":"Runway 9 months"}""")
            assertEquals("PENDING", followUp.field("status"))
            assertEquals("2030-01-01T00:00:00Z", followUp.field("dueAt"))
        }
    }

    @Test
    fun an_roi_cost_and_value_are_recorded_and_totalled_per_currency() {
        routes {
            val tenant = tenant()
            // Cost and value are both recorded in NZD. The ONBOARDING cost described as guaranteed
            // savings is refused with 400 and is not counted.
            post("$tenant/roi/costs", """{"category":"MODEL_INFERENCE","amount":120.0,"currency":"NZD","description":"September inference"}""")
            post("$tenant/roi/values", """{"category":"TIME_SAVED","amount":900.0,"currency":"NZD","description":"Close in 2 days","classification":"ESTIMATED_VALUE"}""")
            val refused = post("$tenant/roi/costs", """{"category":"ONBOARDING","amount":10.0,"currency":"NZD","description":"Guaranteed savings"}""")
            assertEquals(HttpStatusCode.BadRequest, refused.status)
            // Totals map each currency to a pair: first the cost sum, 120.0, and second the value
            // sum, 900.0. The refused 10.0 does not appear.
            val nzd = get("$tenant/roi/totals").json()["NZD"]!!.jsonObject
            assertEquals("120.0", nzd["first"]!!.jsonPrimitive.content)
            assertEquals("900.0", nzd["second"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun a_pricing_experiment_is_opened_and_its_quote_outcome_recorded() {
        routes {
            val tenant = tenant()
            val experiment = post("$tenant/pricing-experiments", """{"reality":"calder","executiveId":"calder","listPrice":2000.0,"currency":"NZD"}""")
            val path = "$tenant/pricing-experiments/${experiment.field("experimentId")}/quote"
            // A quote of 1,500 against the 2,000 list price, with no discount fields, is refused.
            // A quote of 1,800 with a 200 discount and a reason is accepted, the discount being
            // list minus quote.
            assertEquals(HttpStatusCode.BadRequest, post(path, """{"quotedPrice":1500.0,"accepted":false}""").status)
            val quoted = post(path, """{"quotedPrice":1800.0,"discount":200.0,"discountReason":"annual prepay","accepted":true,"hoursToAnswer":30}""")
            assertEquals("true", quoted.field("accepted"))
            assertEquals("1800.0", quoted.field("quotedPrice"))
        }
    }

    @Test
    fun a_reinvestment_is_proposed_and_decided_by_the_signed_in_human_then_capital_metrics_recorded() {
        routes {
            val tenant = tenant()
            val entry = post(
                "$tenant/reinvestments",
                """{"resource":"database","currentCost":"0 USD","limitationObserved":"single host","projectedCost":"25 USD","capabilityProtected":"durability"}""",
            ).field("entryId")
            // The approver is taken from the signed-in human, user-1, since the body names none.
            val decided = post("$tenant/reinvestments/$entry/decision", """{"decision":"APPROVED"}""")
            assertEquals("APPROVED", decided.field("decision"))
            assertEquals("user-1", decided.field("approvedBy"))
            // Capital metrics whose evidence reference is prefixed synthetic: are refused with
            // 400. The same figures with an evidence: reference are created.
            val synthetic = post("$tenant/capital-metrics", """{"founderInfrastructureCapitalUsd":100,"revenueFundedInfrastructureUsd":25,"evidenceRefs":["synthetic:x"]}""")
            assertEquals(HttpStatusCode.BadRequest, synthetic.status)
            val metrics = post("$tenant/capital-metrics", """{"founderInfrastructureCapitalUsd":100,"revenueFundedInfrastructureUsd":25,"evidenceRefs":["evidence:invoice-7"]}""")
            assertEquals(HttpStatusCode.Created, metrics.status)
        }
    }

    @Test
    fun a_benchmark_run_stays_collecting_until_every_assessment_is_in_then_completes() {
        routes {
            val tenant = tenant()
            val definition = post(
                "$tenant/benchmarks",
                """{"name":"variance","description":"variance analysis","dimensions":["CLARITY"],"comparatorCategories":["EXPERIENCED_HUMAN"]}""",
            ).field("definitionId")
            val case = post("$tenant/benchmarks/$definition/cases", """{"title":"Q3","input":"Explain the Q3 variance"}""").field("caseId")
            val run = post("$tenant/benchmarks/$definition/runs", """{"caseIds":["$case"]}""").field("runId")
            val comparator = """{"comparatorId":"cfo-1","category":"EXPERIENCED_HUMAN","description":"contract CFO","provenance":"engagement:2026-09","anonymised":true}"""
            // A run over the single case cannot complete before that case is assessed, so it
            // answers 409 BENCHMARK_INCOMPLETE. After one assessment for the case and comparator,
            // credited to user-1, completion returns COMPLETE.
            val early = post("$tenant/benchmark-runs/$run/complete", """{"comparators":[$comparator]}""")
            assertEquals(HttpStatusCode.Conflict, early.status)
            assertEquals("BENCHMARK_INCOMPLETE", early.field("code"))
            val assessed = post("$tenant/benchmark-runs/$run/assessments", """{"caseId":"$case","comparator":$comparator,"dimensions":[{"dimension":"CLARITY","score":80}]}""")
            assertEquals("user-1", assessed.field("reviewerId"))
            assertEquals("COMPLETE", post("$tenant/benchmark-runs/$run/complete", """{"comparators":[$comparator]}""").field("status"))
        }
    }

    @Test
    fun an_intervention_and_an_autonomous_action_are_recorded_and_the_index_read() {
        routes {
            val tenant = tenant()
            // One successful autonomous action against one intervention gives an autonomy ratio of
            // 0.5, and the intervention's 12 minutes make up the total human minutes.
            post("$tenant/autonomous-actions", """{"succeeded":true,"description":"reconciled September"}""")
            post("$tenant/human-interventions", """{"kind":"CORRECTION","description":"fixed a total","minutes":12}""")
            val metrics = get("$tenant/human-dependency").json()
            assertEquals("0.5", metrics["executiveAutonomyRatio"]!!.jsonPrimitive.content)
            assertEquals("12", metrics["totalHumanMinutes"]!!.jsonPrimitive.content)
        }
    }

    @Test
    fun an_evolution_is_proposed_in_the_callers_name_versioned_refused_promotion_without_holdout_proof_and_rolled_back() {
        routes {
            // Evolution paths sit directly under /api/commercial with no tenant. The observation
            // and weakness recorded here are what the proposal's weaknessRef and evidence point
            // to.
            post("/evolution/observations", """{"observationId":"obs-1","subjectId":"rhys","metricName":"pass","metricValue":30,"unit":"points","sourceArtifactRefs":["run-1"]}""")
            post(
                "/evolution/weaknesses",
                """{"weaknessId":"weak-1","subjectId":"rhys","weaknessKind":"prompt","description":"over-refuses","evidenceBasis":"v1 prompt","observationRefs":["obs-1"],"runArtifactRefs":["run-1"]}""",
            )
            val proposal = """{"proposalId":"prop-1","subjectId":"rhys","weaknessRef":"weak-1","proposerId":"rhys","targetKind":"PROMPT_TEMPLATE","targetArtifactId":"rhys-prompt",
                "changeDescription":"bind evidence","evidenceRefs":["run-1"],"authorityChangeRequested":false,"rollbackProcedure":"restore v1"}"""
            // A proposal requesting an authority change is refused with EVOLUTION_REFUSED. Without
            // that request it is accepted, and its proposerId becomes the caller, user-1, rather
            // than rhys from the body.
            assertEquals("EVOLUTION_REFUSED", post("/evolution/proposals", proposal.replace("\"authorityChangeRequested\":false", "\"authorityChangeRequested\":true")).field("code"))
            assertEquals("user-1", post("/evolution/proposals", proposal).field("proposerId"))
            post(
                "/evolution/versions",
                """{"versionId":"ver-1","proposalRef":"prop-1","subjectId":"rhys","baseVersion":"v1","newVersion":"v2","artifactDescription":"v2 prompt","rollbackTargetVersion":"v1","evidenceBound":true}""",
            )
            // Promotion is declined with promoted false and the holdout blocker. Rollback then
            // makes v1, the version's rollbackTargetVersion, the active one.
            val promotion = post("/evolution/versions/ver-1/promotion", """{"operatorRole":"HUMAN_INDEPENDENT"}""")
            assertEquals("false", promotion.field("promoted"))
            assertEquals("No benchmark proof of generalisation on the sealed holdout", promotion.field("irreducibleBlocker"))
            val rolledBack = post("/evolution/versions/ver-1/rollback", """{"reason":"operator check"}""")
            assertEquals("ROLLED_BACK", rolledBack.field("stage"))
            assertEquals("v1", rolledBack.field("activeVersion"))
        }
    }
}
