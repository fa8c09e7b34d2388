/*
 * Checks the calculation kernel, reached only through KernelProbe.ask, against hand-written cases
 * and a recorded file of cases. Each KernelCase holds a formula, a result unit and currency, the
 * stated figure, KernelItem inputs, a scale, an optional kind and optional KernelFx rates. The
 * probe returns a KernelVerdict, and the assertions read its accepted flag, its result text and
 * its refusal codes. The hand-written tests pin rules for units, percentages, currencies, rounding
 * and formula grammar. The differential test replays every line of a resource file whose SHA-256
 * and case count are fixed in a provenance file, writes a verdict log under build, and fails with
 * a summary per category.
 */
package app.host.executive

import java.io.BufferedReader
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Test

class ExecutiveCalculationKernelTest {
    /**
     * The item helpers differ only in unit, and only money sets a currency, USD, so money inputs
     * match the USD results the tests ask for.
     */
    private fun count(name: String, value: String) = KernelItem(name, value, "count")
    private fun pct(name: String, value: String) = KernelItem(name, value, "%")
    private fun ratio(name: String, value: String) = KernelItem(name, value, "ratio")
    private fun money(name: String, value: String) = KernelItem(name, value, "money", "USD")
    /**
     * Gross margin with revenue 100 and direct costs 40, both in the given unit, gives
     * (100-40)/100*100 = 60. Any refusal of this case therefore comes from the units, not the
     * arithmetic. Tests swap the inputs or the kind through copy.
     */
    private fun nonMonetaryMargin(unit: String) = KernelCase(
        "(revenue-direct_costs)/revenue*100",
        "%",
        "60",
        listOf(KernelItem("revenue", "100", unit), KernelItem("direct_costs", "40", unit)),
        kind = "GROSS_MARGIN_PERCENT",
    )

    /**
     * Builds a case with no kind and a default scale of 2, so accepted results print two decimals:
     * 4 comes back as "4.00".
     */
    private fun ask(
        formula: String,
        unit: String,
        stated: String,
        inputs: Array<KernelItem>,
        currency: String? = null,
        scale: Int = 2,
    ) = KernelProbe.ask(
        KernelCase(formula, unit, stated, inputs.toList(), currency, scale),
    )

    private fun assertAccepted(
        verdict: KernelVerdict,
        result: String,
    ) {
        // The result is compared as text, so the scale matters: "150" would not match "150.00".
        assertTrue(verdict.accepted, "refused with ${verdict.codes}")
        assertEquals(result, verdict.result)
    }

    private fun assertRefused(
        verdict: KernelVerdict,
        code: String,
    ) {
        assertFalse(verdict.accepted, "accepted ${verdict.result}")
        // Passes when the expected code is among the codes, even if other codes appear alongside
        // it.
        assertTrue(verdict.codes.contains(code), "refused with ${verdict.codes}, expected $code")
    }

    @Test
    fun reviewed_duplicate_source_bindings_cannot_double_count_a_value() {
        // b repeats a's 840 and passes "a" as its fifth argument. Adding both would report 1680
        // from one figure, and the kernel must refuse this as a contract breach rather than as a
        // bad formula.
        val inputs = listOf(
            money("a", "840"),
            KernelItem("b", "840", "money", "USD", "a"),
        )
        assertRefused(
            KernelProbe.ask(
                KernelCase(
                    formula = "a+b",
                    resultUnit = "money",
                    stated = "1680",
                    inputs = inputs,
                    resultCurrency = "USD",
                    kind = "INPUT_SUBTOTAL",
                ),
            ),
            "INVALID_CALCULATION_CONTRACT",
        )
    }

    @Test
    fun reviewed_subtotal_cannot_repeat_or_invent_an_input() {
        val inputs = listOf(ratio("a", "100"), ratio("b", "50"))
        // The arithmetic matches the stated figure in every formula here (100+100+50 = 250,
        // 100+50+1 = 151). The refusals come from the subtotal's shape: each input appears once,
        // and no constant is added, not even 0.
        listOf(
            "a+a+b" to "250",
            "a+(b+b)" to "200",
            "a+b+1" to "151",
            "a+b+0" to "150",
        ).forEach { (formula, result) ->
            assertRefused(
                KernelProbe.ask(
                    KernelCase(formula, "ratio", result, inputs, kind = "INPUT_SUBTOTAL"),
                ),
                "INVALID_FORMULA",
            )
        }
    }

    @Test
    fun reviewed_subtotal_preserves_grouping_and_order() {
        val inputs = listOf(money("a", "100"), money("b", "50"))
        // A subtotal may use parentheses and swapped operands, and all three formulas give 100+50
        // = 150. A subtotal of one input just passes that input through.
        listOf("a+b", "(b)+(a)", "((a+b))").forEach { formula ->
            assertAccepted(
                KernelProbe.ask(
                    KernelCase(formula, "money", "150", inputs, "USD", kind = "INPUT_SUBTOTAL"),
                ),
                "150.00",
            )
        }
        assertAccepted(
            KernelProbe.ask(
                KernelCase("a", "money", "100", inputs.take(1), "USD", kind = "INPUT_SUBTOTAL"),
            ),
            "100.00",
        )
    }

    @Test
    fun reviewed_fx_never_converts_a_percentage() {
        val inputs =
            listOf(KernelItem("base", "1000", "money", "NZD"), KernelItem("pct", "15", "%", "USD"))
        // The stated 240 is 1000*15/100 with the 15 first scaled by the 1.60 rate, which is what
        // converting the percentage as a currency would give. Once the percentage's currency and
        // the rate are removed, 1000*15/100 = 150 is accepted.
        val invalid =
            KernelCase(
                "base*pct/100",
                "money",
                "240",
                inputs,
                "NZD",
                fx = listOf(KernelFx("USD", "NZD", "1.60")),
            )
        assertRefused(KernelProbe.ask(invalid), "UNSUPPORTED_CALCULATION_INPUT")
        assertAccepted(
            KernelProbe.ask(invalid.copy(stated = "150", inputs = inputs.map { if (it.name == "pct") it.copy(currency = null) else it }, fx = emptyList())),
            "150.00",
        )
    }

    @Test
    fun reviewed_runway_requires_monthly_flows_and_a_months_result() {
        // 120000/(0+60000-0) = 2 is correct, yet both cases are refused because the flows are
        // plain money balances and the result unit is ratio. The accepted form appears further
        // down with monthly flows and a months result.
        val inputs = listOf(
            money("cash", "120000"),
            money("revenue", "0"),
            money("direct_costs", "0"),
            money("opex", "60000"),
        )
        assertRefused(
            KernelProbe.ask(
                KernelCase("cash/(direct_costs+opex-revenue)", "ratio", "2", inputs, kind = "RUNWAY_MONTHS"),
            ),
            "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
        )
        assertRefused(
            KernelProbe.ask(
                KernelCase(
                    "cash/((direct_costs+opex)*multiplier-revenue)",
                    "ratio",
                    "2",
                    inputs + ratio("multiplier", "1"),
                    kind = "SCENARIO_RUNWAY_MONTHS",
                ),
            ),
            "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
        )
    }

    @Test
    fun reviewed_net_burn_requires_monthly_flow_units() {
        // 0+60000-12000 = 48000 is correct arithmetic. The refusal rests on the flows being plain
        // money rather than a monthly unit.
        val inputs = listOf(money("revenue", "12000"), money("direct_costs", "0"), money("opex", "60000"))
        assertRefused(
            KernelProbe.ask(
                KernelCase(
                    "direct_costs+opex-revenue",
                    "money",
                    "48000",
                    inputs,
                    "USD",
                    kind = "NET_MONTHLY_BURN",
                ),
            ),
            "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
        )
    }

    @Test
    fun reviewed_gross_margin_cannot_use_count_inputs() {
        assertRefused(
            KernelProbe.ask(nonMonetaryMargin("count")),
            "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
        )
    }

    @Test
    fun reviewed_gross_margin_cannot_use_dimensionless_inputs() {
        // Both spellings of a dimensionless unit are tried one at a time, and each must fail on
        // its own.
        for (unit in listOf("ratio", "rate")) {
            assertRefused(
                KernelProbe.ask(nonMonetaryMargin(unit)),
                "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
            )
        }
    }

    @Test
    fun reviewed_gross_margin_cannot_use_percentage_inputs() {
        assertRefused(
            KernelProbe.ask(nonMonetaryMargin("%")),
            "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
        )
    }

    @Test
    fun reviewed_gross_margin_cannot_use_time_inputs() {
        assertRefused(
            KernelProbe.ask(nonMonetaryMargin("months")),
            "MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA",
        )
    }

    @Test
    fun reviewed_gross_margin_preserves_balance_and_monthly_currency_aliases() {
        // Each outer list holds two spellings of one kind of amount, either a balance or a monthly
        // flow. All four pairings within a list must give 60.00. The copy keeps the
        // GROSS_MARGIN_PERCENT kind and replaces only the count inputs.
        for (units in listOf(
                listOf("money", "currency"),
                listOf("money/month", "currency/month"),
            )) {
            for (revenueUnit in units) {
                for (costUnit in units) {
                    val inputs = listOf(
                        KernelItem("revenue", "100", revenueUnit, "USD"),
                        KernelItem("direct_costs", "40", costUnit, "USD"),
                    )
                    assertAccepted(
                        KernelProbe.ask(nonMonetaryMargin("count").copy(inputs = inputs)),
                        "60.00",
                    )
                }
            }
        }
    }

    @Test
    fun general_percentages_preserve_nonmonetary_comparisons() {
        // Under kind PERCENTAGE, the same 100 and 40 pass in every unit the gross-margin tests
        // refuse. Those refusals therefore depend on the kind, not on the formula.
        for (unit in listOf("count", "ratio", "rate", "%", "months")) {
            assertAccepted(
                KernelProbe.ask(nonMonetaryMargin(unit).copy(kind = "PERCENTAGE")),
                "60.00",
            )
        }
    }

    @Test
    fun reviewed_gross_margin_still_refuses_balance_and_flow_mixing() {
        // Pairs a balance with a monthly flow, in both orders. Unlike a disallowed unit, this mix
        // is refused as INVALID_FORMULA.
        for ((revenueUnit, costUnit) in listOf("money" to "currency/month", "currency/month" to "money")) {
            val inputs = listOf(
                KernelItem("revenue", "100", revenueUnit, "USD"),
                KernelItem("direct_costs", "40", costUnit, "USD"),
            )
            assertRefused(
                KernelProbe.ask(nonMonetaryMargin("count").copy(inputs = inputs)),
                "INVALID_FORMULA",
            )
        }
    }

    @Test
    fun reviewed_gross_margin_never_supplies_an_unknown_currency() {
        // Only revenue's currency varies, while direct costs stay USD. null, "XXX", "UNK" and
        // lower-case "usd" are each refused, so the kernel neither fills in a currency nor
        // upper-cases one.
        for (currency in listOf(null, "XXX", "UNK", "usd")) {
            val inputs = listOf(
                KernelItem("revenue", "100", "money", currency),
                money("direct_costs", "40"),
            )
            assertRefused(
                KernelProbe.ask(nonMonetaryMargin("count").copy(inputs = inputs)),
                "UNKNOWN_INPUT_CURRENCY",
            )
        }
    }

    @Test
    fun reviewed_gross_margin_preserves_its_existing_financial_input_domain() {
        // Zero revenue would divide by zero. Negative revenue or negative costs still compute a
        // margin: (-100-40)/-100*100 and (100+40)/100*100 both give 140. All three must still be
        // refused with the domain code.
        for ((revenue, cost) in listOf("0" to "40", "-100" to "40", "100" to "-40")) {
            val inputs = listOf(money("revenue", revenue), money("direct_costs", cost))
            assertRefused(
                KernelProbe.ask(nonMonetaryMargin("count").copy(inputs = inputs)),
                "INVALID_FINANCIAL_INPUT_DOMAIN",
            )
        }
    }

    @Test
    fun reviewed_monthly_contract_preserves_aliases_and_general_repeated_terms() {
        // Monthly flows under the "currency/month" spelling give a burn of 0+5000-1000 = 4000 per
        // month.
        val flows =
            listOf(
                money("revenue", "1000"),
                money("direct_costs", "0"),
                money("opex", "5000"),
            ).map { it.copy(unit = "currency/month") }
        assertAccepted(
            KernelProbe.ask(
                KernelCase(
                    "direct_costs+opex-revenue",
                    "currency/month",
                    "4000",
                    flows,
                    "USD",
                    kind = "NET_MONTHLY_BURN",
                ),
            ),
            "4000.00",
        )
        // Cash held as a "currency" balance over that burn gives 96000/4000 = 24. This case has
        // the two things the refused runway cases lacked: monthly flows and a "months" result
        // unit.
        assertAccepted(
            KernelProbe.ask(
                KernelCase(
                    "cash/(direct_costs+opex-revenue)",
                    "months",
                    "24",
                    listOf(money("cash", "96000").copy(unit = "currency")) + flows,
                    kind = "RUNWAY_MONTHS",
                ),
            ),
            "24.00",
        )
        // Without a named kind, a repeated input is allowed: 2*2 = 4.
        assertAccepted(ask("a*a", "ratio", "4", arrayOf(ratio("a", "2"))), "4.00")
    }

    @Test
    fun a_share_is_a_percentage_only_after_the_times_one_hundred_step() {
        // A part of 10 in a whole of 40 is 10/40 = 0.25 as a ratio, or 25 as a percent after the
        // *100 step. The refusals swap the units, so the result unit must agree with whether the
        // *100 step is present. A 25 labelled ratio or rate is refused.
        val part = count("part", "10")
        val whole = count("whole", "40")
        assertAccepted(ask("part/whole*100", "%", "25", arrayOf(part, whole)), "25.00")
        assertAccepted(ask("part/whole", "ratio", "0.25", arrayOf(part, whole)), "0.25")
        assertRefused(ask("part/whole", "%", "0.25", arrayOf(part, whole)), "INVALID_FORMULA")
        assertRefused(ask("part/whole*100", "ratio", "25", arrayOf(part, whole)), "INVALID_FORMULA")
        assertRefused(ask("part/whole*100", "rate", "25", arrayOf(part, whole)), "INVALID_FORMULA")
    }

    @Test
    fun a_percentage_figure_is_not_a_plain_multiplier() {
        val customers = count("customers", "200")
        val churn = pct("churn", "5")
        // 5% churn of 200 customers is 200*5/100 = 10, and without the /100 the formula would
        // claim 1000. 100-churn is the complement in percent (95), while 1-churn mixes a fraction
        // with a percent and gives -4.
        assertAccepted(ask("customers*churn/100", "count", "10", arrayOf(customers, churn)), "10.00")
        assertRefused(ask("customers*churn", "count", "1000", arrayOf(customers, churn)), "INVALID_FORMULA")
        assertAccepted(ask("100-churn", "%", "95", arrayOf(churn)), "95.00")
        assertRefused(ask("1-churn", "ratio", "-4", arrayOf(churn)), "INVALID_FORMULA")
    }

    @Test
    fun a_percentage_of_a_percentage_needs_one_division_by_one_hundred() {
        val p = pct("p", "10")
        val q = pct("q", "10")
        // 10% of 10% is 10*10/100 = 1%. The bare product 100 skips the division and is refused.
        assertAccepted(ask("p*q/100", "%", "1", arrayOf(p, q)), "1.00")
        assertRefused(ask("p*q", "%", "100", arrayOf(p, q)), "INVALID_FORMULA")
    }

    @Test
    fun growth_by_a_percentage_is_applied_as_hundredths() {
        val base = money("base", "1000")
        val growth = pct("growth", "5")
        // 5% growth on 1000 is 1000*(1+5/100) = 1050. Adding the raw 5 to 1 would give 1000*6 =
        // 6000.
        assertAccepted(
            ask("base*(1+growth/100)", "money", "1050", arrayOf(base, growth), "USD"),
            "1050.00",
        )
        assertRefused(
            ask("base*(1+growth)", "money", "6000", arrayOf(base, growth), "USD"),
            "INVALID_FORMULA",
        )
    }

    @Test
    fun a_tie_comes_from_the_exact_value_and_not_from_a_rounded_quotient() {
        // 1/3 times 18.75 is exactly 6.25, which rounds to 6.3 at scale 1 (passed here as the
        // sixth argument). Rounding the quotient first would give 6.2499… and then 6.2. Likewise
        // 1/3*0.375 is exactly 0.125, which becomes 0.13 at scale 2.
        val third = listOf(count("a", "1"), count("b", "3"))
        assertAccepted(KernelProbe.ask(KernelCase("a/b*c", "money", "6.3", third + money("c", "18.75"), "USD", 1)), "6.3")
        assertAccepted(KernelProbe.ask(KernelCase("a/b*c", "money", "0.13", third + money("c", "0.375"), "USD")), "0.13")
    }

    @Test
    fun a_divisor_that_is_exactly_zero_is_refused_even_after_a_repeating_decimal() {
        val inputs = arrayOf(ratio("a", "1"), ratio("b", "3"), money("x", "100"))
        // a/b*b-a is 1/3*3-1 = 0 exactly. A rounded third would leave a tiny nonzero divisor and a
        // huge quotient, so the refusal shows that the divisor is tested on the exact value.
        assertRefused(ask("x/(a/b*b-a)", "money", "0", inputs, "USD"), "UNDEFINED_CALCULATION")
    }

    @Test
    fun results_with_more_than_thirty_four_digits_are_exact_and_never_silently_rounded() {
        // The product has 40 digits. The second stated figure is that product rounded to 34
        // significant digits (…263526900 becomes …264000000), as Java's MathContext.DECIMAL128
        // would yield. That figure must be refused as a mismatch, while the exact digits are
        // accepted at scale 0.
        val inputs = arrayOf(money("a", "12345678901234567890"), ratio("b", "98765432109876543210"))
        assertAccepted(
            ask(
                "a*b",
                "money",
                "1219326311370217952237463801111263526900",
                inputs,
                "USD",
                0,
            ),
            "1219326311370217952237463801111263526900",
        )
        assertRefused(
            ask(
                "a*b",
                "money",
                "1219326311370217952237463801111264000000",
                inputs,
                "USD",
                0,
            ),
            "CALCULATION_RESULT_MISMATCH",
        )
    }

    @Test
    fun formula_numbers_are_the_plain_decimals_zero_one_and_one_hundred() {
        // "1" and "1.00" are both read as one. Each refused spelling is a number in some other
        // notation: an exponent, a trailing or leading dot, a non-ASCII digit or hex. "r+2" uses a
        // constant outside 0, 1 and 100.
        val r = ratio("r", "0.5")
        assertAccepted(ask("r+1", "ratio", "1.5", arrayOf(r)), "1.50")
        assertAccepted(ask("r+1.00", "ratio", "1.5", arrayOf(r)), "1.50")
        listOf(
            "r+1E0",
            "r+1e0",
            "r+1.",
            "r+\u0661",
            "r+１",
            "r+0x1",
            "r+2",
            "r+.5",
        ).forEach { formula ->
            assertRefused(ask(formula, "ratio", "1.5", arrayOf(r)), "INVALID_FORMULA")
        }
    }

    @Test
    fun the_kernel_agrees_with_an_independent_exact_calculator_on_every_recorded_case() {
        // The provenance object supplies the expected hash under casesSha256 and the expected
        // number of cases under cases.
        val provenance =
            Json.parseToJsonElement(resource("differential-cases.provenance.json")).jsonObject
        val raw = resource("differential-cases.jsonl")
        // The hash covers the exact UTF-8 text, so any edit fails here before a case runs,
        // including a change of line endings. sha256 yields lower-case hex, so the stored value
        // must be lower case too.
        assertEquals(
            provenance.getValue("casesSha256").jsonPrimitive.content,
            sha256(raw),
            "The case file is not what the generator wrote",
        )
        // Blank lines are skipped, so a trailing newline adds no case. The count check then
        // compares only the parsed cases.
        val cases =
            raw.lineSequence()
                .filter(String::isNotBlank)
                .map { parse(Json.parseToJsonElement(it)) }
                .toList()
        assertEquals(provenance.getValue("cases").jsonPrimitive.int, cases.size)
        val rows = cases.map { it to KernelProbe.ask(it) }
        // The log is written before the final assertion, so it exists even when the test fails.
        writeVerdicts(rows)
        val disagreements =
            rows.mapNotNull { (kc, got) -> disagreement(kc, got)?.let { Triple(kc, got, it) } }
        // Disagreements are grouped by category in sorted order. Each summary line gives the
        // number of disagreements against that category's total, with up to two examples whose
        // formulas are escaped by ascii.
        val summary =
            disagreements.groupBy { it.first.category }
                .toSortedMap()
                .entries
                .joinToString("\n") { (category, list) ->
                    "$category: ${list.size} of ${cases.count { it.category == category }}; " +
                        "for example " + list.take(2).joinToString(" | ") { (c, _, why) ->
                            "${c.id} ${ascii(c.formula)} as ${c.resultUnit}: $why"
                        }
                }
        assertTrue(
            disagreements.isEmpty(),
            "${disagreements.size} of ${cases.size} cases disagree with the independent calculator:\n$summary",
        )
    }

    /**
     * Returns null when the kernel matches the recorded expectation, and otherwise a reason. An
     * expected acceptance must match the result text exactly, scale included. For an expected
     * refusal, one shared code is enough, as in assertRefused. The refusal branch comes before the
     * result comparison, so a refused case reports its codes rather than a null result.
     */
    private fun disagreement(
        kc: KernelCase,
        got: KernelVerdict,
    ) = when {
        kc.accept && !got.accepted -> "kernel refused ${got.codes}, independent result ${kc.result}"
        kc.accept && got.result != kc.result -> "kernel result ${got.result}, independent result ${kc.result}"
        !kc.accept && got.accepted -> "kernel accepted ${got.result}, independent calculator refuses ${kc.codes}"
        !kc.accept && got.codes.none { it in kc.codes } -> "kernel refused with ${got.codes}, independent expects ${kc.codes}"
        else -> null
    }

    // Escapes every character outside printable ASCII so failure messages stay readable.
    private fun ascii(text: String) =
        text.map {
            if (it.code in 0x20..0x7e) {
                it.toString()
            } else {
                "\\u%04x".format(it.code)
            }
        }.joinToString("")

    /**
     * Reads the resource from the test classpath under /executive-kernel/ as UTF-8, and use closes
     * the reader. A missing resource raises IllegalArgumentException naming the file.
     */
    private fun resource(name: String): String =
        ExecutiveCalculationKernelTest::class.java
            .getResourceAsStream("/executive-kernel/$name")
            ?.bufferedReader(Charsets.UTF_8)
            ?.use(BufferedReader::readText)
            ?: throw IllegalArgumentException("missing $name")

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") {
            "%02x".format(it)
        }

    /**
     * Required keys are read with getValue, so a missing key throws NoSuchElementException and
     * fails the test. Only resultCurrency, result and each input's currency may be absent or JSON
     * null.
     */
    private fun parse(element: JsonElement): KernelCase {
        val o = element.jsonObject

        fun text(key: String) = o.getValue(key).jsonPrimitive.content

        // Returns null for an absent key and for an explicit JSON null alike.
        fun nullableText(key: String) =
            o[key]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull

        val formula = text("formula")
        val resultUnit = text("resultUnit")
        val stated = text("stated")
        val inputs =
            o.getValue("inputs").jsonArray.map { value ->
                val item = value.jsonObject
                KernelItem(
                    item.getValue("name").jsonPrimitive.content,
                    item.getValue("value").jsonPrimitive.content,
                    item.getValue("unit").jsonPrimitive.content,
                    item["currency"]?.takeIf { it !is JsonNull }?.jsonPrimitive?.content,
                )
            }
        val resultCurrency = nullableText("resultCurrency")
        // The scale must parse as an Int, or int throws.
        val scale = o.getValue("scale").jsonPrimitive.int
        val kind = text("kind")
        val fx =
            o.getValue("fx").jsonArray.map { value ->
                val item = value.jsonObject
                KernelFx(
                    item.getValue("from").jsonPrimitive.content,
                    item.getValue("to").jsonPrimitive.content,
                    item.getValue("rate").jsonPrimitive.content,
                )
            }
        val id = text("id")
        val cat = text("cat")
        // toBoolean is true only for "true", in any letter case. Any other text counts as an
        // expected refusal.
        val accept = o.getValue("accept").jsonPrimitive.content.toBoolean()
        val result = nullableText("result")
        val codes = o.getValue("codes").jsonArray.map { it.jsonPrimitive.content }
        // The arguments are positional and must follow the order of KernelCase's parameters. The
        // "cat" field lands in the parameter read later as category.
        return KernelCase(
            formula,
            resultUnit,
            stated,
            inputs,
            resultCurrency,
            scale,
            kind,
            fx,
            id,
            cat,
            accept,
            result,
            codes,
        )
    }

    // Records expected and actual verdicts per case under build/kernel-differential for inspection.
    private fun writeVerdicts(rows: List<Pair<KernelCase, KernelVerdict>>) {
        // The path is relative to the working directory. createDirectories does nothing if the
        // directory already exists.
        val directory = Paths.get("build", "kernel-differential")
        Files.createDirectories(directory)
        val lines =
            rows.map { (kc, got) ->
                buildJsonObject {
                    put("id", kc.id)
                    put("category", kc.category)
                    put("expectedAccept", kc.accept)
                    put("expectedResult", kc.result)
                    put("expectedCodes", JsonArray(kc.codes.map(::JsonPrimitive)))
                    put("kernelAccepted", got.accepted)
                    put("kernelResult", got.result)
                    put("kernelCodes", JsonArray(got.codes.map(::JsonPrimitive)))
                    // Reuses disagreement, so this flag always agrees with what the assertion
                    // reports for the case.
                    put("agrees", disagreement(kc, got) == null)
                }.toString()
            }
        // Files.write with its default options truncates any earlier log. Each run leaves only its
        // own verdicts, one JSON object per line.
        Files.write(directory.resolve("verdicts.jsonl"), lines, Charsets.UTF_8)
    }
}
