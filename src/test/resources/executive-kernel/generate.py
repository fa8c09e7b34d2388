#!/usr/bin/env python3
"""Writes differential-cases.jsonl and its provenance for ExecutiveCalculationKernelTest.

An independent exact calculator (Python fractions, its own parser and unit rules), written from
the kernel's documented rules rather than from its code. Each case carries the verdict this
calculator reaches; the test asks the Kotlin kernel the same question and compares.
Run from this directory: python3 generate.py
"""
import hashlib
import json
import random
import re
from fractions import Fraction

UNITS = {  # (money, month, count, pct)
    "money": (1, 0, 0, 0), "currency": (1, 0, 0, 0),
    "money/month": (1, -1, 0, 0), "currency/month": (1, -1, 0, 0),
    "count": (0, 0, 1, 0), "ratio": (0, 0, 0, 0), "rate": (0, 0, 0, 0), "%": (0, 0, 0, 1), "months": (0, 1, 0, 0),
}
BAL, FLOW = UNITS["money"], UNITS["money/month"]
CONTRACTS = {
    "GROSS_MARGIN_PERCENT": ("(revenue-direct_costs)/revenue*100", {"revenue": {BAL, FLOW}, "direct_costs": {BAL, FLOW}}, (0, 0, 0, 1)),
    "NET_MONTHLY_BURN": ("direct_costs+opex-revenue", {r: {FLOW} for r in ("revenue", "direct_costs", "opex")}, FLOW),
    "RUNWAY_MONTHS": ("cash/(direct_costs+opex-revenue)", {"cash": {BAL}, **{r: {FLOW} for r in ("revenue", "direct_costs", "opex")}}, (0, 1, 0, 0)),
    "SCENARIO_RUNWAY_MONTHS": ("cash/((direct_costs+opex)*multiplier-revenue)",
                               {"cash": {BAL}, "multiplier": {(0, 0, 0, 0)}, **{r: {FLOW} for r in ("revenue", "direct_costs", "opex")}}, (0, 1, 0, 0)),
}


class Bad(Exception):
    pass


def parse(text):
    toks = re.findall(r"[A-Za-z_][A-Za-z0-9_]*|[0-9.A-Za-z]+|[-+*/()]|.", text)
    if "".join(toks) != text:
        raise Bad
    pos = [0]

    def peek():
        return toks[pos[0]] if pos[0] < len(toks) else None

    def atom(depth):
        t = peek()
        if t is None:
            raise Bad
        pos[0] += 1
        if t == "(":
            if depth + 1 > 16:
                raise Bad
            node = expr(depth + 1)
            if peek() != ")":
                raise Bad
            pos[0] += 1
            return node
        if re.fullmatch(r"[A-Za-z_][A-Za-z0-9_]*", t):
            return ("var", t)
        if re.fullmatch(r"(0|1|100)(\.0+)?", t):
            return ("num", Fraction(t))
        raise Bad

    def term(depth):
        node = atom(depth)
        while peek() in ("*", "/"):
            op = toks[pos[0]]
            pos[0] += 1
            node = (op, node, atom(depth))
        return node

    def expr(depth):
        node = term(depth)
        while peek() in ("+", "-"):
            op = toks[pos[0]]
            pos[0] += 1
            node = (op, node, term(depth))
        return node

    tree = expr(0)
    if pos[0] != len(toks):
        raise Bad
    return tree


def variables(n):
    return {n[1]} if n[0] == "var" else set() if n[0] == "num" else variables(n[1]) | variables(n[2])


def dim(n, units):
    if n[0] == "var":
        return units[n[1]]
    if n[0] == "num":
        return (0, 0, 0, 1) if n[1] == 100 else (0, 0, 0, 0)
    a, b = dim(n[1], units), dim(n[2], units)
    if a is None or b is None:
        return None
    if n[0] == "*":
        return tuple(x + y for x, y in zip(a, b))
    if n[0] == "/":
        return tuple(x - y for x, y in zip(a, b))
    return a if a == b else None


def value(n, v):
    if n[0] == "var":
        return v[n[1]]
    if n[0] == "num":
        return n[1]
    a, b = value(n[1], v), value(n[2], v)
    if a is None or b is None:
        return None
    if n[0] == "/":
        return None if b == 0 else a / b
    return a + b if n[0] == "+" else a - b if n[0] == "-" else a * b


def plain_sum(n, count):
    leaves = []

    def walk(x):
        if x[0] in ("var", "num"):
            leaves.append(x)
            return True
        return x[0] == "+" and walk(x[1]) and walk(x[2])

    return walk(n) and all(l[0] == "var" for l in leaves) and len(leaves) == count == len(set(leaves))


def round_half_up(q, scale):
    sign = -1 if q < 0 else 1
    n = abs(q.numerator) * 10 ** scale
    r = (2 * n + q.denominator) // (2 * q.denominator)
    s = str(r).rjust(scale + 1, "0")
    text = s if scale == 0 else s[:-scale] + "." + s[-scale:]
    return ("-" if sign < 0 and r != 0 else "") + text


def currency_ok(c):
    return c is not None and re.fullmatch(r"[A-Z]{3}", c) is not None and c not in ("XXX", "XTS", "UNK")


def verdict(case, check_stated=True):
    codes = []
    try:
        tree = parse(case["formula"])
    except (Bad, ValueError):
        tree = None
        codes.append("INVALID_FORMULA")
    inputs = {i["name"]: i for i in case["inputs"]}
    if tree is not None:
        if variables(tree) != set(inputs):
            codes.append("INVALID_FORMULA")
        if case["kind"] == "INPUT_SUBTOTAL" and not plain_sum(tree, len(inputs)):
            codes.append("INVALID_FORMULA")
    vals = {}
    for i in case["inputs"]:
        u = UNITS.get(i["unit"])
        if u is None or (u[0] == 0 and i["currency"] is not None):
            codes.append("UNSUPPORTED_CALCULATION_INPUT")
        elif u[0] == 1 and not currency_ok(i["currency"]):
            codes.append("UNKNOWN_INPUT_CURRENCY")
        vals[i["name"]] = Fraction(i["value"])
    kind = case["kind"]
    if kind in CONTRACTS:
        formula, roles, result = CONTRACTS[kind]
        if tree != parse(formula) or set(inputs) != set(roles) or UNITS.get(case["resultUnit"]) != result or \
                any(UNITS.get(inputs[r]["unit"]) not in allowed for r, allowed in roles.items()):
            codes.append("MISSING_REQUIRED_FINANCIAL_INPUT_OR_FORMULA")
    target = case["resultCurrency"]
    money = [i for i in case["inputs"] if UNITS.get(i["unit"], (0,))[0] == 1 and currency_ok(i["currency"])]
    if target is None and len({i["currency"] for i in money}) == 1:
        target = money[0]["currency"]
    rates = {(f["from"], f["to"]): Fraction(f["rate"]) for f in case["fx"]}
    for i in money:
        if i["currency"] != target:
            if target is None or (i["currency"], target) not in rates:
                codes.append("CURRENCY_CONFLICT")
            else:
                vals[i["name"]] *= rates[(i["currency"], target)]
    if UNITS.get(case["resultUnit"], (0,))[0] == 1 and not currency_ok(case["resultCurrency"]):
        codes.append("RESULT_CURRENCY_REQUIRED")
    if codes:
        return False, None, sorted(set(codes))
    if dim(tree, {n: UNITS[i["unit"]] for n, i in inputs.items()}) != UNITS.get(case["resultUnit"]):
        return False, None, ["INVALID_FORMULA"]
    if kind in CONTRACTS:
        if any(vals.get(r, 0) < 0 for r in ("cash", "revenue", "direct_costs", "opex")) or \
                (kind == "GROSS_MARGIN_PERCENT" and vals["revenue"] <= 0):
            return False, None, ["INVALID_FINANCIAL_INPUT_DOMAIN"]
    exact = value(tree, vals)
    if exact is None or (kind in ("RUNWAY_MONTHS", "SCENARIO_RUNWAY_MONTHS") and exact < 0):
        return False, None, ["UNDEFINED_CALCULATION"]
    result = round_half_up(exact, case["scale"])
    if check_stated and Fraction(case["stated"]) != Fraction(result):
        return False, None, ["CALCULATION_RESULT_MISMATCH"]
    return True, result, []


def item(name, value, unit, currency=None):
    return {"name": name, "value": str(value), "unit": unit, "currency": currency}


def money(name, value, currency="USD", unit="money"):
    return item(name, value, unit, currency)


def cases(rng):
    def amount(lo, hi):
        cents = rng.randint(lo * 100, hi * 100)
        return f"{cents // 100}.{cents % 100:02d}"

    out = []

    def add(cat, formula, unit, inputs, kind="DIFFERENCE", currency=None, scale=2, fx=(), stated=None, wrong=False):
        case = {"cat": cat, "formula": formula, "resultUnit": unit, "stated": "0", "inputs": inputs,
                "resultCurrency": currency, "scale": scale, "kind": kind, "fx": list(fx)}
        ok, result, _ = verdict(case, check_stated=False)
        case["stated"] = stated if stated is not None else (result if ok else "1")
        if wrong and ok:
            case["stated"] = str(Fraction(result) + Fraction(1, 10 ** scale) if scale else Fraction(result) + 1)
            case["stated"] = round_half_up(Fraction(case["stated"]), scale)
        out.append(case)

    for _ in range(5):
        part, whole = rng.randint(0, 500), rng.randint(1, 500)
        ins = [item("part", part, "count"), item("whole", whole, "count")]
        add("share", "part/whole*100", "%", ins)
        add("share", "part/whole", "ratio", ins)
        add("share", "part/whole", "%", ins)
        add("share", "part/whole*100", rng.choice(["ratio", "rate"]), ins)
    for _ in range(5):
        ins = [item("customers", rng.randint(1, 9000), "count"), item("churn", amount(0, 60), "%")]
        add("percent_multiplier", "customers*churn/100", "count", ins)
        add("percent_multiplier", "customers*churn", "count", ins)
        add("percent_multiplier", "100-churn", "%", ins[1:])
        add("percent_multiplier", "1-churn", "ratio", ins[1:])
        p = [item("p", amount(0, 100), "%"), item("q", amount(0, 100), "%")]
        add("percent_of_percent", "p*q/100", "%", p)
        add("percent_of_percent", "p*q", "%", p)
        g = [money("base", amount(1, 90000)), item("growth", amount(0, 40), "%")]
        add("growth", "base*(1+growth/100)", "money", g, currency="USD")
        add("growth", "base*(1+growth)", "money", g, currency="USD")
    for _ in range(3):
        ins = [item("a", rng.randint(1, 9), "count"), item("b", rng.randint(1, 9), "count"), money("c", amount(0, 999))]
        scale = rng.randint(0, 3)
        add("rounding", "a/b*c", "money", ins, currency="USD", scale=scale)
        add("rounding", "a/b*c", "money", ins, currency="USD", scale=scale, wrong=True)
    for _ in range(3):
        ins = [item("a", rng.randint(1, 9), "ratio"), item("b", rng.randint(1, 9), "ratio"), money("x", amount(1, 999))]
        add("zero_divisor", "x/(a/b*b-a)", "money", ins, currency="USD")
        big = [money("a", rng.randint(10 ** 18, 10 ** 20)), item("b", rng.randint(10 ** 18, 10 ** 20), "ratio")]
        add("exact_digits", "a*b", "money", big, currency="USD", scale=0)
        add("exact_digits", "a*b", "money", big, currency="USD", scale=0, wrong=True)
    for literal in ["1", "1.00", "0", "100", "2", ".5", "1.", "1E0", "0x1", "\u0661", "\uff11"]:
        add("literals", f"r+{literal}", "ratio", [item("r", amount(0, 5), "ratio")])
    for _ in range(4):
        ins = [money("a", amount(0, 999)), money("b", amount(0, 999)), money("c", amount(0, 999))]
        for f in ["a+b+c", "(c)+(a+b)", "((b+a)+c)", "a+a+b+c", "a+b+c+0", "a+b", "a+b-c", "a+b+c+1"]:
            add("subtotal", f, "money", ins, kind="INPUT_SUBTOTAL", currency="USD")
    margin = "(revenue-direct_costs)/revenue*100"
    for _ in range(5):
        ru, cu = rng.choice(["money", "currency", "money/month", "currency/month"]), rng.choice(["money", "currency", "money/month", "currency/month"])
        rev, cost = amount(-50, 9000), amount(-50, 9000)
        add("gross_margin", margin, "%", [money("revenue", rev, unit=ru), money("direct_costs", cost, unit=cu)], kind="GROSS_MARGIN_PERCENT")
        u = rng.choice(["count", "ratio", "rate", "%", "months"])
        add("gross_margin", margin, "%", [item("revenue", rev, u), item("direct_costs", cost, u)], kind="GROSS_MARGIN_PERCENT")
        add("percentage", margin, "%", [item("revenue", amount(1, 900), u), item("direct_costs", amount(0, 900), u)], kind="PERCENTAGE")
        add("gross_margin", margin, "%", [money("revenue", rev, rng.choice([None, "XXX", "UNK", "usd"])), money("direct_costs", cost)],
            kind="GROSS_MARGIN_PERCENT")
    for _ in range(6):
        fu = rng.choice(["money/month", "currency/month", "money"])
        flows = [money("revenue", amount(0, 9000), unit=fu), money("direct_costs", amount(0, 9000), unit=fu), money("opex", amount(0, 9000), unit=fu)]
        add("net_burn", "direct_costs+opex-revenue", rng.choice(["money/month", "currency/month", "money"]), flows, kind="NET_MONTHLY_BURN", currency="USD")
        cash = money("cash", amount(-100, 90000), unit=rng.choice(["money", "currency"]))
        add("runway", "cash/(direct_costs+opex-revenue)", rng.choice(["months", "months", "ratio"]), [cash] + flows, kind="RUNWAY_MONTHS")
        mult = item("multiplier", amount(0, 3), "ratio")
        add("scenario_runway", "cash/((direct_costs+opex)*multiplier-revenue)", "months", [cash, mult] + flows, kind="SCENARIO_RUNWAY_MONTHS")
        add("runway", "cash/opex", "months", [cash] + flows, kind="RUNWAY_MONTHS")
    for _ in range(4):
        rate = amount(0, 3)
        ins = [money("usd", amount(0, 999), "USD"), money("nzd", amount(0, 999), "NZD")]
        fx = [{"from": "USD", "to": "NZD", "rate": rate}] if Fraction(rate) > 0 else []
        add("fx", "usd+nzd", "money", ins, currency="NZD", fx=fx)
        add("fx", "usd+nzd", "money", ins, currency="NZD")
        add("fx", "usd+nzd", "money", ins, currency=None)
        add("fx", "base*pct/100", "money", [money("base", amount(0, 999), "NZD"), item("pct", amount(0, 99), "%", "USD")],
            currency="NZD", fx=[{"from": "USD", "to": "NZD", "rate": "1.60"}])
    return out


def main():
    rng = random.Random(20261009)
    lines = []
    for n, case in enumerate(cases(rng), 1):
        ok, result, codes = verdict(case)
        case.update({"id": f"case-{n:04d}", "accept": ok, "result": result, "codes": codes})
        lines.append(json.dumps(case, ensure_ascii=False, sort_keys=True))
    text = "\n".join(lines) + "\n"
    with open("differential-cases.jsonl", "w", encoding="utf-8", newline="\n") as f:
        f.write(text)
    provenance = {"cases": len(lines), "casesSha256": hashlib.sha256(text.encode("utf-8")).hexdigest(), "generator": "generate.py"}
    with open("differential-cases.provenance.json", "w", encoding="utf-8") as f:
        f.write(json.dumps(provenance, indent=2) + "\n")


if __name__ == "__main__":
    main()
