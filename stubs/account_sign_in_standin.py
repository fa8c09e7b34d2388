#!/usr/bin/env python3
"""Stand-in for the two outside servers of the desktop's account sign-in, for trying it by hand:
the customer identity authority (OAuth 2.0 authorize/token with PKCE, and the native-auth
initiate/challenge/token steps) and the account control plane (establish, logout, billing, support
feedback, privacy export, the desktop's native registration start/confirm/complete, for executive chat the account's tenants, the Business authorisation
of executives and usage records, and the agent store's calls: the active workspace, a tenant and
the caller's membership, the store catalogue, checkout orders, purchases, seats, usage, refunds and
support escalations), and for enterprise agents the run preparation (the organisation's model
policy: a Business tenant of the caller runs its agents on the dedicated Qwen model, a personal
tenant is no enterprise workspace, another tenant is refused), the run reports and the personal
entitlement (PRO once a checkout of the personal tenant is marked paid, else NONE) and the
desktop model-run capability (/account/capabilities/<name>: allowed on the same paid checkout, else
Free with PREMIUM_REQUIRED), and for the
executive consultation the caller (/account/me), the entitlement gate (granted for the caller's own
paid tenant only), the call admission steps and usage records; and for the hosted portal's staff
browser session (the STAFF realm) its establishment from the workforce token's claims and the calls
the staff routes forward under it: operations health, a tenant's financial control centre and
CALDER summary, its business bank connection (authorize, sync) and commercial-admin bundle writes,
the staff member (/auth/staff/me), guardians health, customer profiles (create, update, deactivate,
archive), commercial customers and their invitations, offers with their approvals and transitions,
the invoice of an accepted offer's order, the commercial definition (plan, base price), reporting,
vouchers and commercial-admin customers; the staff sign-out (/auth/staff/logout) and sign-out
everywhere (/account/logout-all), after which a family stays revoked; and for the customer portal
(the CUSTOMER realm) its browser sessions from the portal token's claims (one family per
organisation), the account's tenants, email verification (the code is "mailed" to this process's
log), call admission, a tenant's assessment portal (assessments) and the report renderer (preview
resolution, finalization), and the portal's sign-outs (/auth/logout, /account/logout-all).

Standard library only. Its users and passwords are the small table below; every answer is computed
from the request and what this process remembers (issued codes, continuation tokens, access tokens,
subscriptions). Billing answers "no subscription" until a checkout is marked paid by an explicit
POST /stand-in/checkouts/<id>/mark-paid. The licence request (GET /account/license) is always refused.
An agent-store checkout order stays PENDING_SETTLEMENT and
grants nothing until the same call marks it paid; only then is its purchase recorded. App store
receipts are never accepted (this stand-in cannot verify one).

    python3 stubs/account_sign_in_standin.py [port]     (default 8211)

Point the host at it with COLTER_ACCOUNT_DEV_REALM=true, COLTER_ACCOUNT_AUTHORITY=http://127.0.0.1:<port>/standin-tenant,
COLTER_ACCOUNT_CLIENT_ID=desktop-standin and COLTER_ACCOUNT_CONTROL_PLANE_URL=http://127.0.0.1:<port>.
"""
import base64
import hashlib
import hmac
import json
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlparse

USERS = {
    "ada@example.test": {"password": "ada-password", "accountId": "account-ada", "tenant": "personal-ada",
                         "business": {"id": "business-ada", "displayName": "Ada Analytics", "role": "OWNER"}},
    "grace@example.test": {"password": "grace-password", "accountId": "account-grace", "tenant": "personal-grace"},
}
DEFAULT_USER = "ada@example.test"
SIGNING_KEY = secrets.token_bytes(32)
SESSION_MILLIS = 8 * 3600 * 1000

lock = threading.Lock()
codes = {}          # code -> {user, nonce, challenge, client_id, redirect_uri}
continuations = {}  # continuation token -> user
challenged = []     # users whose password challenge is open, newest last
access_tokens = {}  # access token -> user
sessions = {}       # access token -> session family
checkouts = {}      # checkout id -> {tenant, plan, paid}
usage = {}          # executive-chat usage request key -> event
cancelled = set()   # tenants with a scheduled cancellation
feedback = {}       # idempotency key -> support ticket
store_orders = {}   # agent-store checkout order id -> order
store_purchases = {}  # purchase id -> purchase record
store_seats = {}    # (tenant, product) -> {member account -> seat}
escalations = []    # agent-store support escalations
agent_runs = []     # enterprise agent run reports, as the host sent them
registrations = {}  # native registration id -> {email, password, code}
staff_sessions = {}  # staff access token -> {family, accountId, name, exp}
bank_connections = {}  # tenant -> {status, syncCount, lastSyncAt}
bundles = {}        # commercial-admin bundle key -> bundle
staff_writes = {}   # staff write Idempotency-Key -> (status, answer)
portal_sessions = {}  # (customer portal token, organisation) -> {family, user, revoked}
verifications = {}  # customer email -> {verified, code}
portal_assessments = {}  # tenant -> {assessment id -> assessment}
report_finalizations = {}  # (tenant, assessment, report) -> finalization
profiles = {        # customer profile id -> profile; status ACTIVE, DEACTIVATED or ARCHIVED
    "cp-nettstay": {"profileId": "cp-nettstay", "displayName": "Nettstay Ltd", "status": "ACTIVE"},
    "cp-brightfield": {"profileId": "cp-brightfield", "displayName": "Brightfield Analytics", "status": "ACTIVE"},
}
commercial_customers = {}  # commercial customer id -> customer and its invitation
offers = {}         # (tenant, offer id) -> offer
invoices = {}       # (tenant, order id) -> invoice and its deliveries
vouchers = {}       # voucher id -> voucher
admin_customers = {}  # (kind, id) -> commercial-admin customer
definition = {"plan": {"planKey": "assessment-standard", "version": 1, "modules": ["diagnostic", "report"]},
              "basePrice": {"amountMinor": 150000, "currency": "NZD", "version": 1, "published": False}}

# The agent store's catalogue: two COLTER products and an assessment, which is sold elsewhere.
STORE_PRODUCTS = [
    {"productId": "colter-executive-calder", "name": "CALDER Chief Financial Officer", "storeCategory": "EXECUTIVE_AGENT",
     "canonicalAgentId": "calder", "publisher": "EXECUTIVE_CALDER", "plainEnglishPurpose": "Keeps spend, runway and forecasts truthful.",
     "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"], "priceMinor": 7900, "currency": "NZD", "billingFrequency": "MONTHLY",
     "prerequisites": ["Active verified workspace"], "includedTools": ["obsidian.read", "financial.ledger.read"],
     "usageLimits": {"monthlyTurns": 300, "monthlyTokenAllowance": 2000000}, "modelCompatibility": ["cheapest-capable-default"],
     "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"], "licenceScope": "WORKSPACE_ENTITLEMENT",
     "supportPolicy": "COLTER Standard Support v1", "productVersion": "2.1.0", "availability": "PUBLISHED", "checkoutEnabled": True,
     "unsupportedUseDisclosures": ["Does not move money."]},
    {"productId": "colter-agent-workspace-guide", "name": "COLTER Workspace Guide", "storeCategory": "FREE_COLTER_AGENT",
     "canonicalAgentId": "colter", "publisher": "COLTER", "plainEnglishPurpose": "Free onboarding guide for a workspace.",
     "supportedCustomerTypes": ["INDIVIDUAL", "ORGANISATION"], "priceMinor": 0, "currency": "NZD", "billingFrequency": "FREE",
     "prerequisites": ["Active workspace"], "includedTools": ["knowledge.search"], "usageLimits": {"monthlyTurns": 50},
     "modelCompatibility": ["cheapest-capable-default"], "integrationRequirements": ["COLTER_CONTROL_PLANE_ENTITLEMENT_GATE"],
     "licenceScope": "WORKSPACE_ENTITLEMENT", "supportPolicy": "COLTER Free Support v1", "productVersion": "1.0.0",
     "availability": "PUBLISHED", "checkoutEnabled": True},
    {"productId": "assessment-executive-diagnostic", "name": "Executive Diagnostic", "storeCategory": "ASSESSMENT",
     "publisher": "COLTER", "priceMinor": 150000, "currency": "NZD", "billingFrequency": "ONE_TIME", "availability": "PUBLISHED"},
]


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def id_token(user, client_id, nonce):
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    now = int(time.time())
    claims = {"iss": "standin", "aud": client_id, "sub": USERS[user]["accountId"], "email": user,
              "iat": now, "exp": now + 3600}
    if nonce:
        claims["nonce"] = nonce
    payload = b64url(json.dumps(claims).encode())
    signature = b64url(hmac.new(SIGNING_KEY, f"{header}.{payload}".encode(), hashlib.sha256).digest())
    return f"{header}.{payload}.{signature}"


def issue_tokens(user, client_id, nonce):
    access = secrets.token_urlsafe(24)
    access_tokens[access] = user
    body = {"token_type": "Bearer", "access_token": access, "refresh_token": secrets.token_urlsafe(24),
            "expires_in": 3600}
    if client_id:
        body["id_token"] = id_token(user, client_id, nonce)
    return body


def billing_state(tenant):
    paid = [c for c in checkouts.values() if c["tenant"] == tenant and c["paid"]]
    plan = paid[-1]["plan"] if paid else None
    status = "ACTIVE" if paid else None
    return {
        "version": 1, "tenantId": tenant, "billingConfigured": True, "authenticated": True,
        "environment": "SANDBOX", "provider": "PADDLE",
        "subscriptionId": f"sub-{tenant}" if paid else None, "planKey": plan, "status": status,
        "paidThroughUtc": int(time.time()) + 30 * 86400 if paid else None,
        "renewalEnabled": (tenant not in cancelled) if paid else None,
        "pendingCancelation": tenant in cancelled if paid else False,
        "includedProductIds": ["colter-operating-executive"] if paid else [],
        "includedFeatureCodes": [], "checkoutAvailable": True, "customerPortalAvailable": bool(paid),
        "paddleCustomerId": f"ctm-{tenant}" if paid else None,
        "cancellationEffectiveUtc": None, "restrictionReason": None,
    }


def own_tenants(user):
    """The user's personal tenant and, where the table names one, the Business they own."""
    record = USERS[user]
    tenants = [{"id": record["tenant"], "kind": "PERSONAL", "displayName": "Personal", "status": "ACTIVE",
                "entitlementVersion": 1, "role": "OWNER"}]
    business = record.get("business")
    if business:
        tenants.append({"id": business["id"], "kind": "BUSINESS", "displayName": business["displayName"],
                        "status": "ACTIVE", "entitlementVersion": len([c for c in checkouts.values()
                                                                      if c["tenant"] == business["id"] and c["paid"]]) + 1,
                        "role": business["role"]})
    return tenants


def executive_chat_snapshot(user, request):
    """Executive chat is part of a paid Business subscription: every asked executive is allowed
    exactly when the Business has a checkout marked paid, and each answer echoes the request."""
    business = next(t for t in own_tenants(user) if t["id"] == request["tenantId"])
    state = billing_state(business["id"])
    entitled = state["status"] == "ACTIVE"
    account = USERS[user]["accountId"]
    decisions, gates = [], []
    for executive in request.get("executiveIds", []):
        correlation = f"{request['correlationPrefix']}:{executive}"
        decisions.append({"allowed": entitled, "approvalRequired": False,
                          "reasonCode": "ALLOW" if entitled else "ENTITLEMENT_MISSING",
                          "tenantId": business["id"], "correlationId": correlation, "accountId": account,
                          "capability": f"executive-chat-advice:{executive}", "version": 1,
                          "enforcementMode": "ACTIVE_COMMERCIAL_ENFORCEMENT"})
        gates.append({"allowed": entitled, "denialReason": None if entitled else "NO_ENTITLEMENT",
                      "tenantId": business["id"], "subjectKey": executive, "planCode": state["planKey"] or "NONE",
                      "offlineEligible": False, "correlationId": correlation, "accountId": account,
                      "securityOverrideActive": False, "enforcementMode": "ACTIVE_COMMERCIAL_ENFORCEMENT"})
    return {"accountId": account, "business": business, "decisions": decisions, "gates": gates}


def store_tenant(user, tenant_id):
    """The user's own tenant with the store's view of it (PERSONAL or ORGANISATION), or None."""
    tenant = next((t for t in own_tenants(user) if t["id"] == tenant_id), None)
    if tenant:
        tenant = dict(tenant, storeType="PERSONAL" if tenant["kind"] == "PERSONAL" else "ORGANISATION")
    return tenant


def store_product(tenant_id, product_id):
    """A catalogue product as this tenant sees it: entitled once a purchase of it is live."""
    product = next((p for p in STORE_PRODUCTS if p["productId"] == product_id), None)
    if product is None:
        return None
    live = [p for p in store_purchases.values() if p["tenantId"] == tenant_id and p["productId"] == product_id and p["status"] == "ACTIVE"]
    return dict(product, verifiedEffectivePriceMinor=product["priceMinor"], entitled=bool(live),
                callerSeatStatus="ENTITLED" if live else "NOT_PURCHASED")


def record_purchase(tenant, account, product, seats, order_id=None):
    purchase = {"purchaseId": "pur-" + secrets.token_hex(6), "tenantId": tenant["id"], "customerType": "INDIVIDUAL"
                if tenant["storeType"] == "PERSONAL" else "ORGANISATION", "productId": product["productId"],
                "storeCategory": product["storeCategory"], "purchasedProductVersion": product["productVersion"],
                "licenceScope": product["licenceScope"], "seatQuantity": seats, "verifiedPriceMinor": product["priceMinor"] * seats,
                "currency": product["currency"], "billingFrequency": product["billingFrequency"], "prerequisitesAccepted": True,
                "unlockedToolIds": product["includedTools"], "unlockedAgentProductIds": [product["productId"]],
                "usageLimitsSnapshot": product["usageLimits"], "status": "ACTIVE", "purchasedByAccountId": account,
                "checkoutOrderId": order_id, "usedMonthlyTurns": 0, "usedMonthlyTokens": 0,
                "createdAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())}
    store_purchases[purchase["purchaseId"]] = purchase
    return purchase


def now_iso():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def staff_admin(method, parts, request, session):
    """The staff calls on customers and commerce, worked out on this process's own records; None when not one."""
    n, actor = len(parts), session["accountId"]
    if method == "GET" and parts == ["auth", "staff", "me"]:
        return 200, {"accountId": actor, "displayName": session["name"], "sessionFamilyId": session["family"]}
    if method == "GET" and parts == ["founder-hq", "guardians", "health"]:
        revoked = len([s for s in staff_sessions.values() if s.get("revoked")])
        return 200, {"status": "UP", "revokedStaffFamilies": revoked, "checkedAt": now_iso()}
    if parts[0] == "customer-profiles":
        if n == 1 and method == "GET":
            return 200, {"profiles": [p for p in profiles.values() if p["status"] != "ARCHIVED"]}
        if n == 1 and method == "POST":
            if not request.get("displayName"):
                return 400, {"code": "DISPLAY_NAME_REQUIRED", "message": "displayName is required"}
            profile = dict(request, profileId="cp-" + secrets.token_hex(4), status="ACTIVE", createdBy=actor)
            profiles[profile["profileId"]] = profile
            return 201, profile
        if parts[1] == "archived":
            archived = [p for p in profiles.values() if p["status"] == "ARCHIVED"]
            if n == 2:
                return 200, {"profiles": archived}
            return next(((200, p) for p in archived if p["profileId"] == parts[2]), (404, {"code": "PROFILE_NOT_FOUND", "message": parts[2]}))
        profile = profiles.get(parts[1])
        if not profile:
            return 404, {"code": "PROFILE_NOT_FOUND", "message": parts[1]}
        if n == 2 and method == "GET":
            return 200, profile
        if profile["status"] == "ARCHIVED":
            return 409, {"code": "PROFILE_ARCHIVED", "message": "An archived profile does not change"}
        if n == 2 and method == "PUT":
            profile.update({k: v for k, v in request.items() if k not in ("profileId", "status")}, updatedBy=actor)
            return 200, profile
        if n == 3 and method == "POST" and parts[2] in ("deactivate", "archive"):
            status = {"deactivate": "DEACTIVATED", "archive": "ARCHIVED"}[parts[2]]
            profile.update(status=status, changedBy=actor, changedAt=now_iso(), reason=request.get("reason"))
            return 200, profile
        return None
    if parts[0] == "assessment-commercial":
        return commercial(method, parts[1:], request, actor)
    if parts[:2] == ["founder-hq", "reporting"] and method == "POST":
        query = str(request.get("query") or "").lower()
        if parts[2:] == ["customers", "search"]:
            found = [c for c in list(profiles.values()) + list(commercial_customers.values())
                     if query in str(c.get("displayName") or c.get("name") or "").lower()]
            return 200, {"query": query, "customers": found}
        if parts[2:] == ["customers", "summary"]:
            counts = {}
            for p in profiles.values():
                counts[p["status"]] = counts.get(p["status"], 0) + 1
            return 200, {"profilesByStatus": counts, "commercialCustomers": len(commercial_customers)}
        if parts[2:] == ["invoices", "search"]:
            return 200, {"invoices": [i for i in invoices.values() if request.get("tenantId") in (None, i["tenantId"])]}
        if parts[2:] == ["classifications"]:
            return 200, {"classifications": {c["customerId"]: "CUSTOMER" if c["invitation"]["status"] == "ACCEPTED" else "PROSPECT"
                                             for c in commercial_customers.values()}}
        return None
    if parts[:2] == ["commercial-admin", "vouchers"] and method == "POST" and n == 3:
        if parts[2] == "create":
            percent = request.get("percentOff")
            if not isinstance(percent, int) or not 0 < percent <= 100:
                return 400, {"code": "INVALID_VOUCHER", "message": "percentOff must be 1 to 100"}
            voucher = {"voucherId": "v-" + secrets.token_hex(4), "code": request.get("code") or secrets.token_hex(4).upper(),
                       "percentOff": percent, "status": "ACTIVE", "createdBy": actor}
            vouchers[voucher["voucherId"]] = voucher
            return 201, voucher
        if parts[2] == "search":
            return 200, {"vouchers": [v for v in vouchers.values() if request.get("status") in (None, v["status"])]}
        if parts[2] == "revoke":
            voucher = vouchers.get(request.get("voucherId"))
            if not voucher:
                return 404, {"code": "VOUCHER_NOT_FOUND", "message": str(request.get("voucherId"))}
            voucher.update(status="REVOKED", revokedBy=actor)
            return 200, voucher
        return None
    if parts[:2] == ["commercial-admin", "customers"]:
        if n == 3 and method == "POST" and parts[2] == "register":
            kind = request.get("kind")
            if kind not in ("organisation", "individual") or not request.get("displayName"):
                return 400, {"code": "INVALID_CUSTOMER", "message": "kind (organisation or individual) and displayName are required"}
            customer = {"kind": kind, "customerId": "cc-" + secrets.token_hex(4), "displayName": request["displayName"], "status": "ACTIVE"}
            admin_customers[(kind, customer["customerId"])] = customer
            return 201, customer
        customer = admin_customers.get(tuple(parts[2:4])) if n >= 4 else None
        if not customer or customer["status"] == "DELETED":
            return 404, {"code": "CUSTOMER_NOT_FOUND", "message": "/".join(parts[2:4])}
        if n == 4 and method == "GET":
            return 200, customer
        if n == 5 and method == "POST" and parts[4] == "update":
            customer.update({k: v for k, v in request.items() if k == "displayName"})
            return 200, customer
        if n == 5 and method == "POST" and parts[4] == "status":
            if request.get("status") not in ("ACTIVE", "SUSPENDED"):
                return 400, {"code": "INVALID_STATUS", "message": "status is ACTIVE or SUSPENDED"}
            customer["status"] = request["status"]
            return 200, customer
        if n == 5 and method == "POST" and parts[4] == "delete":
            customer["status"] = "DELETED"
            return 200, customer
    return None


def commercial(method, parts, request, actor):
    """The assessment-commercial calls: definition, customers and invitations, offers, invoices."""
    n = len(parts)
    if n == 0 and method == "GET":
        return 200, {"customers": len(commercial_customers), "offers": len(offers), "invoices": len(invoices),
                     "planKey": definition["plan"]["planKey"], "basePrice": definition["basePrice"]}
    if parts == ["catalogue"] and method == "GET":
        return 200, {"products": [p for p in STORE_PRODUCTS if p["storeCategory"] == "ASSESSMENT"], "plan": definition["plan"]}
    if parts[:2] == ["definition", "v1"]:
        rest = parts[2:]
        if rest == ["plan"] and method == "GET":
            return 200, definition["plan"]
        if rest == ["base-price"] and method == "GET":
            return 200, definition["basePrice"]
        if rest == ["apply"] and method == "POST":
            if not request.get("planKey"):
                return 400, {"code": "PLAN_KEY_REQUIRED", "message": "planKey is required"}
            definition["plan"] = dict(request, version=definition["plan"]["version"] + 1, appliedBy=actor)
            return 200, definition["plan"]
        if rest == ["base-price", "publish"] and method == "POST":
            amount = request.get("amountMinor")
            if not isinstance(amount, int) or amount <= 0:
                return 400, {"code": "INVALID_PRICE", "message": "amountMinor must be a positive whole number"}
            definition["basePrice"] = {"amountMinor": amount, "currency": request.get("currency", "NZD"),
                                       "version": definition["basePrice"]["version"] + 1, "published": True, "publishedBy": actor}
            return 200, definition["basePrice"]
        return None
    if parts[0] == "customers":
        if n == 1 and method == "GET":
            return 200, {"customers": list(commercial_customers.values())}
        if n == 1 and method == "POST":
            if "@" not in str(request.get("email") or "") or not request.get("name"):
                return 400, {"code": "INVALID_CUSTOMER", "message": "name and email are required"}
            customer = {"customerId": "ac-" + secrets.token_hex(4), "name": request["name"], "email": request["email"],
                        "invitation": {"status": "SENT", "sentCount": 1}, "invitedBy": actor}
            commercial_customers[customer["customerId"]] = customer
            return 201, customer
        customer = commercial_customers.get(parts[1])
        if not customer:
            return 404, {"code": "CUSTOMER_NOT_FOUND", "message": parts[1]}
        if n == 2 and method == "GET":
            return 200, customer
        invitation = customer["invitation"]
        if parts[2:] == ["invitation", "resend"] and method == "POST":
            if invitation["status"] != "SENT":
                return 409, {"code": "INVITATION_" + invitation["status"], "message": "Only an open invitation is sent again"}
            invitation["sentCount"] += 1
            return 200, customer
        if parts[2:] == ["invitation", "revoke"] and method == "POST":
            invitation["status"] = "REVOKED"
            return 200, customer
        return None
    if parts[0] != "tenants" or n < 3:
        return None
    tenant = parts[1]
    if parts[2] == "offers":
        if n == 3 and method == "GET":
            return 200, {"offers": [o for (t, _), o in offers.items() if t == tenant]}
        if n == 3 and method == "POST":
            if not isinstance(request.get("amountMinor"), int) or not request.get("title"):
                return 400, {"code": "INVALID_OFFER", "message": "title and amountMinor are required"}
            offer = {"offerId": "of-" + secrets.token_hex(4), "tenantId": tenant, "title": request["title"],
                     "amountMinor": request["amountMinor"], "status": "DRAFT",
                     "approvals": {"scope": None, "pricing": None, "commercial": None}}
            offers[(tenant, offer["offerId"])] = offer
            return 201, offer
        offer = offers.get((tenant, parts[3]))
        if not offer:
            return 404, {"code": "OFFER_NOT_FOUND", "message": parts[3]}
        if n == 4 and method == "GET":
            return 200, offer
        step = parts[4] if n == 5 and method == "POST" else None
        if step in ("scope-approval", "pricing-approval", "commercial-approval"):
            offer["approvals"][step.split("-")[0]] = actor
            return 200, offer
        if step == "transition":
            moves = {"DRAFT": ["SENT", "WITHDRAWN"], "SENT": ["ACCEPTED", "WITHDRAWN"]}
            target = request.get("to")
            if target not in moves.get(offer["status"], []):
                return 409, {"code": "TRANSITION_NOT_ALLOWED", "message": f"{offer['status']} cannot move to {target}"}
            if target == "SENT" and None in offer["approvals"].values():
                return 409, {"code": "APPROVALS_REQUIRED", "message": "Scope, pricing and commercial approval come first"}
            offer["status"] = target
            if target == "ACCEPTED":
                order = "ord-" + offer["offerId"][3:]
                offer["orderId"] = order
                invoices[(tenant, order)] = {"tenantId": tenant, "orderId": order, "invoiceNumber": "INV-" + order[4:].upper(),
                                             "amountMinor": offer["amountMinor"], "status": "ISSUED",
                                             "deliveries": [{"deliveredAt": now_iso(), "by": actor}]}
            return 200, offer
        return None
    if parts[2] == "orders" and n >= 5 and parts[4] == "invoice":
        invoice = invoices.get((tenant, parts[3]))
        if not invoice:
            return 404, {"code": "INVOICE_NOT_FOUND", "message": parts[3]}
        if n == 5 and method == "GET":
            return 200, {k: v for k, v in invoice.items() if k != "deliveries"}
        if parts[5:] == ["deliveries"] and method == "GET":
            return 200, {"deliveries": invoice["deliveries"]}
        if parts[5:] == ["resend"] and method == "POST":
            invoice["deliveries"].append({"deliveredAt": now_iso(), "by": actor})
            return 200, {"orderId": invoice["orderId"], "deliveries": len(invoice["deliveries"])}
    return None


def portal_call(method, parts, request, user):
    """A customer portal call of [user], worked out on this process's own records; None when not one."""
    if parts == ["tenants"] and method == "GET":
        return 200, {"tenants": own_tenants(user)}
    if parts[:2] == ["account", "email-verification"]:
        state = verifications.setdefault(user, {"verified": False, "code": None})
        if len(parts) == 2 and method == "GET":
            return 200, {"email": user, "verified": state["verified"], "codeSent": state["code"] is not None}
        if len(parts) == 2 and method == "POST":
            state["code"] = "%06d" % secrets.randbelow(10 ** 6)
            sys.stderr.write("email verification code for %s: %s\n" % (user, state["code"]))
            return 202, {"email": user, "status": "VERIFICATION_SENT"}
        if parts[2:] == ["confirm"] and method == "POST":
            if not state["code"] or not hmac.compare_digest(state["code"], str(request.get("code") or "")):
                return 400, {"code": "INVALID_CODE", "message": "The verification code does not match"}
            state.update(verified=True, code=None)
            return 200, {"email": user, "verified": True}
        return None
    if parts[:2] == ["entitlement-gate", "call-admission"] and method == "POST" and len(parts) == 3:
        if request.get("tenantId") not in [t["id"] for t in own_tenants(user)]:
            return 403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"}
        states = {"reserve": "RESERVED", "begin": "INVOKED", "settle": "SETTLED", "release-unused": "RELEASED"}
        if parts[2] in states:
            return 200, dict(request, state=states[parts[2]], admissionId="adm-" + str(request.get("requestKey", "")),
                             invocationGranted=parts[2] == "begin")
        return None
    if len(parts) >= 3 and parts[0] == "tenants" and parts[2] == "assessment-portal":
        mine = portal_assessments.setdefault(parts[1], {})
        if len(parts) == 3 and method == "GET":
            return 200, {"tenantId": parts[1], "assessments": list(mine.values())}
        if parts[3:] == ["assessments"] and method == "POST":
            if not request.get("title"):
                return 400, {"code": "TITLE_REQUIRED", "message": "title is required"}
            assessment = {"assessmentId": "as-" + secrets.token_hex(4), "title": request["title"], "status": "OPEN",
                          "openedBy": USERS[user]["accountId"]}
            mine[assessment["assessmentId"]] = assessment
            return 201, assessment
        if len(parts) == 5 and parts[3] == "assessments" and method == "GET":
            found = mine.get(parts[4])
            return (200, found) if found else (404, {"code": "ASSESSMENT_NOT_FOUND", "message": parts[4]})
        return None
    if len(parts) == 7 and parts[0] == "tenants" and parts[2] == "assessments" and parts[4] == "report":
        key = (parts[1], parts[3], parts[5])
        if parts[3] not in portal_assessments.get(parts[1], {}):
            return 404, {"code": "ASSESSMENT_NOT_FOUND", "message": parts[3]}
        if parts[6] == "preview-resolution" and method == "GET":
            final = report_finalizations.get(key)
            return 200, {"reportId": parts[5], "resolution": "FINAL" if final else "PREVIEW", "finalization": final}
        if parts[6] == "finalization" and method == "POST":
            final = report_finalizations.setdefault(key, {"finalizedAt": now_iso(), "finalizedBy": USERS[user]["accountId"]})
            portal_assessments[parts[1]][parts[3]]["status"] = "REPORTED"
            return 200, {"reportId": parts[5], "resolution": "FINAL", "finalization": final}
    return None


def token_claims(token):
    """The claims of a JWT (the host has checked its signature), or None when it is not one."""
    try:
        payload = token.split(".")[1]
        return json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
    except (IndexError, ValueError, AttributeError):
        return None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("standin: " + (fmt % args) + "\n")

    def reply(self, status, body, content_type="application/json", headers=None):
        data = (json.dumps(body) if not isinstance(body, str) else body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length).decode() if length else ""

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body()).items()}

    def bearer_user(self):
        auth = self.headers.get("Authorization", "")
        token = auth[7:] if auth.startswith("Bearer ") else None
        return token, access_tokens.get(token)

    def establish_staff(self):
        """A staff browser session for the workforce token the host forwards (STAFF realm, staff organisation)."""
        token, _ = self.bearer_user()
        request = json.loads(self.body() or "{}")
        claims = token_claims(token) or {}
        if self.headers.get("X-Colter-Identity-Realm") != "STAFF" or request.get("organisationId") != "__staff__" \
                or request.get("accessToken") != token or not claims.get("oid") or claims.get("exp", 0) < time.time():
            return self.reply(401, {"code": "STAFF_TOKEN_REFUSED", "message": "A current staff token of the staff realm is required"})
        session = staff_sessions.setdefault(token, {"family": "staff-family-" + secrets.token_hex(6), "accountId": "staff-" + claims["oid"],
                                                    "name": claims.get("name", claims["oid"]), "exp": claims["exp"]})
        if session.get("revoked"):
            return self.reply(401, {"code": "SESSION_REVOKED", "message": "This staff browser session was signed out"})
        return self.reply(200, {"accountId": session["accountId"], "displayName": session["name"], "personalWorkspaceId": "",
                                "tokenExpiresAtMillis": session["exp"] * 1000, "deviceId": "device-" + session["family"][-6:],
                                "sessionFamilyId": session["family"]})

    def establish_portal(self):
        """A customer portal browser session for one organisation (the account, or a tenant of the user's own)."""
        token, _ = self.bearer_user()
        request = json.loads(self.body() or "{}")
        claims = token_claims(token) or {}
        user, organisation = claims.get("name"), request.get("organisationId")
        if user not in USERS or request.get("accessToken") != token or claims.get("exp", 0) < time.time():
            return self.reply(401, {"code": "PORTAL_TOKEN_REFUSED", "message": "A current portal token of a known customer is required"})
        if organisation != "__account__" and organisation not in [t["id"] for t in own_tenants(user)]:
            return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
        session = portal_sessions.setdefault((token, organisation), {"family": "portal-family-" + secrets.token_hex(6), "user": user})
        if session.get("revoked"):
            return self.reply(401, {"code": "SESSION_REVOKED", "message": "This portal browser session was signed out"})
        return self.reply(200, {"sessionFamilyId": session["family"]})

    def portal_request(self, method, path):
        """A call the portal routes forward, answered for the family its token and header name."""
        token, _ = self.bearer_user()
        family = self.headers.get("X-Colter-Session-Family")
        session = next((s for (t, _), s in portal_sessions.items() if t == token and s["family"] == family), None)
        if not session or session.get("revoked"):
            return self.reply(401, {"code": "SESSION_REVOKED" if session else "PORTAL_SESSION_REQUIRED", "message": "No open portal session"})
        request = json.loads(self.body() or "{}") if method != "GET" else {}
        answer = portal_call(method, path.strip("/").split("/"), request, session["user"])
        return self.reply(*(answer or (404, {"code": "NOT_FOUND", "message": "Not a portal call of this stand-in"})))

    def sign_out(self, path):
        """/auth/staff/logout and a portal /auth/logout revoke the named family; /account/logout-all every family of the caller."""
        token, _ = self.bearer_user()
        family = self.headers.get("X-Colter-Session-Family")
        if not self.headers.get("Idempotency-Key"):
            return self.reply(400, {"code": "IDEMPOTENCY_KEY_REQUIRED", "message": "Idempotency-Key is required"})
        if path == "/account/logout-all":
            # The caller is the token's staff member (oid) or portal customer (name), with or without a family of its own.
            claims = token_claims(token) or {}
            if not claims.get("oid") or claims.get("exp", 0) < time.time():
                return self.reply(401, {"code": "UNAUTHENTICATED", "message": "A current access token is required"})
            ended = [s for s in staff_sessions.values() if s["accountId"] == "staff-" + claims["oid"]] + \
                [s for s in portal_sessions.values() if s["user"] == claims.get("name")]
        else:
            sessions_of = [staff_sessions.get(token)] if path == "/auth/staff/logout" else \
                [s for (t, _), s in portal_sessions.items() if t == token]
            ended = [s for s in sessions_of if s and s["family"] == family]
            if not ended:
                return self.reply(404, {"code": "SESSION_FAMILY_NOT_FOUND", "message": "No such family for this token"})
        for session in ended:
            session["revoked"] = True
        return self.reply(200, {"status": "signed_out", "revokedFamilies": len(ended)})

    def staff_call(self, method, path):
        """A call the staff routes forward, answered for the session its token and family name."""
        token, _ = self.bearer_user()
        session = staff_sessions.get(token)
        if not session or session["family"] != self.headers.get("X-Colter-Session-Family") or session["exp"] < time.time():
            return self.reply(401, {"code": "STAFF_SESSION_REQUIRED", "message": "No staff browser session for this token"})
        if session.get("revoked"):
            return self.reply(401, {"code": "SESSION_REVOKED", "message": "This staff browser session was signed out"})
        key = self.headers.get("Idempotency-Key")
        if method != "GET" and key in staff_writes:
            return self.reply(*staff_writes[key])
        request = json.loads(self.body() or "{}") if method != "GET" else {}
        parts = path.strip("/").split("/")
        answer = (404, {"code": "NOT_FOUND", "message": "Not a staff call of this stand-in"})
        if method == "GET" and path == "/founder-hq/operations/health":
            now = time.time()
            answer = (200, {"status": "UP", "activeStaffSessions": len([s for s in staff_sessions.values() if s["exp"] >= now]),
                            "activeCustomerSessions": len(sessions), "checkedAt": time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())})
        elif len(parts) >= 3 and parts[0] == "tenants":
            tenant, rest = parts[1], "/".join(parts[2:])
            bank = bank_connections.get(tenant, {"status": "NOT_CONNECTED", "syncCount": 0, "lastSyncAt": None})
            subscription = billing_state(tenant)["status"] or "NONE"
            if method == "GET" and rest == "financial-control-centre":
                answer = (200, {"tenantId": tenant, "subscriptionStatus": subscription, "bankConnection": bank,
                                "paidCheckouts": len([c for c in checkouts.values() if c["tenant"] == tenant and c["paid"]])})
            elif method == "GET" and rest == "calder/financial-summary":
                answer = (200, {"tenantId": tenant, "subscriptionStatus": subscription, "bankConnected": bank["status"] == "CONNECTED",
                                "bankSyncCount": bank["syncCount"], "lastBankSyncAt": bank["lastSyncAt"]})
            elif method == "POST" and rest == "revolut-business/connection/authorize":
                if not request.get("authorizationCode"):
                    answer = (400, {"code": "AUTHORIZATION_CODE_REQUIRED", "message": "authorizationCode is required"})
                else:
                    bank_connections[tenant] = dict(bank, status="CONNECTED", connectedBy=session["accountId"])
                    answer = (200, {"tenantId": tenant, "status": "CONNECTED"})
            elif method == "POST" and rest == "revolut-business/sync":
                if bank["status"] != "CONNECTED":
                    answer = (409, {"code": "BANK_NOT_CONNECTED", "message": "Connect the business bank first"})
                else:
                    bank.update(syncCount=bank["syncCount"] + 1, lastSyncAt=time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime()))
                    answer = (200, {"tenantId": tenant, "status": "SYNCED", "syncCount": bank["syncCount"]})
        elif method == "PUT" and len(parts) == 3 and parts[:2] == ["commercial-admin", "bundles"]:
            bundle = bundles[parts[2]] = dict(request, bundleKey=parts[2], version=bundles.get(parts[2], {}).get("version", 0) + 1,
                                              updatedBy=session["accountId"])
            answer = (200, bundle)
        else:
            answer = staff_admin(method, parts, request, session) or answer
        if method != "GET" and key:
            staff_writes[key] = answer
        return self.reply(*answer)

    def do_PUT(self):
        with lock:
            if self.headers.get("X-Colter-Identity-Realm") == "STAFF":
                return self.staff_call("PUT", urlparse(self.path).path)
            if self.headers.get("X-Colter-Identity-Realm") == "CUSTOMER":
                return self.portal_request("PUT", urlparse(self.path).path)
        self.reply(404, {"error": "not_found"})

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
            if self.headers.get("X-Colter-Identity-Realm") == "STAFF":
                return self.staff_call("GET", url.path)
            if self.headers.get("X-Colter-Identity-Realm") == "CUSTOMER":
                return self.portal_request("GET", url.path)
            if url.path.endswith("/oauth2/v2.0/authorize"):
                # Stands in for the sign-in page: the user named by login_hint (or the default user)
                # consents at once, and the browser is sent back with a one-time code.
                user = query.get("login_hint", DEFAULT_USER)
                if user not in USERS or "redirect_uri" not in query or query.get("code_challenge_method") != "S256":
                    return self.reply(400, {"error": "invalid_request"})
                code = secrets.token_urlsafe(16)
                codes[code] = {"user": user, "nonce": query.get("nonce"), "challenge": query.get("code_challenge"),
                               "client_id": query.get("client_id"), "redirect_uri": query["redirect_uri"]}
                location = query["redirect_uri"] + "?" + urlencode({"code": code, "state": query.get("state", "")})
                return self.reply(302, {"redirect": location}, headers={"Location": location})
            if url.path == "/privacy-requests/export":
                token, user = self.bearer_user()
                tenant = query.get("tenantId", "")
                if not user or tenant != USERS[user]["tenant"]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
                return self.reply(200, {"tenantId": tenant, "accountId": USERS[user]["accountId"], "email": user,
                                        "checkouts": [c for c in checkouts.values() if c["tenant"] == tenant],
                                        "feedback": [f for f in feedback.values() if f["tenantId"] == tenant]})
            if url.path == "/account/tenants":
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                return self.reply(200, {"tenants": own_tenants(user)})
            if url.path == "/billing/subscription":
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                tenant = query.get("tenantId", "")
                if tenant not in [t["id"] for t in own_tenants(user)]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
                return self.reply(200, billing_state(tenant))
            if url.path == "/account/license":
                # The licence server: this stand-in issues no licence, to anyone.
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                return self.reply(403, {"code": "LICENSE_UNAVAILABLE", "message": "The stand-in issues no licence"})
            if url.path == "/account/entitlement":
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                paid = billing_state(USERS[user]["tenant"])["status"] == "ACTIVE"
                return self.reply(200, {"accountId": USERS[user]["accountId"], "personalWorkspaceId": USERS[user]["tenant"],
                                        "entitlementType": "PRO" if paid else "NONE"})
            if url.path.startswith("/account/capabilities/"):
                # The desktop's model-run gate asks per run: allowed only while the account's tenant
                # has a checkout marked paid, else the Free plan.
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                paid = billing_state(USERS[user]["tenant"])["status"] == "ACTIVE"
                return self.reply(200, {"accountId": USERS[user]["accountId"], "capability": url.path.rsplit("/", 1)[-1],
                                        "allowed": paid, "code": None if paid else "PREMIUM_REQUIRED",
                                        "entitlement": "PREMIUM" if paid else "FREE", "evaluatedAt": int(time.time() * 1000)})
            if url.path == "/account/me":
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                return self.reply(200, {"accountId": USERS[user]["accountId"], "email": user, "status": "ACTIVE",
                                        "emailVerified": True, "personalWorkspaceId": USERS[user]["tenant"]})
            if url.path == "/account/workspace" or url.path.startswith("/tenants/"):
                return self.store("GET", url.path, {})
        self.reply(404, {"error": "not_found"})

    def do_DELETE(self):
        with lock:
            return self.store("DELETE", urlparse(self.path).path, {})

    def store(self, method, path, request):
        """The agent store's control-plane calls, for the signed-in user's own tenants."""
        token, user = self.bearer_user()
        if not user:
            return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
        account = USERS[user]["accountId"]
        if path == "/account/workspace":
            return self.reply(200, {"workspaceId": USERS[user]["tenant"], "workspaceType": "PERSONAL",
                                    "displayName": "Personal", "role": "OWNER"})
        parts = path.strip("/").split("/")
        tenant = store_tenant(user, parts[1]) if len(parts) > 1 else None
        if not tenant and parts[2:] == ["runtime-execution", "prepare"]:
            return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
        if not tenant:
            return self.reply(404, {"code": "NOT_FOUND", "message": "No such tenant of yours"})
        if self.enterprise(method, parts, tenant, user, request):
            return None
        if len(parts) == 2:
            return self.reply(200, {"tenant": {"tenantId": tenant["id"], "tenantType": tenant["storeType"],
                                               "name": tenant["displayName"], "status": tenant["status"]},
                                    "callerMembership": {"accountId": account, "role": tenant["role"], "status": "ACTIVE"}})
        rest = "/".join(parts[3:]) if len(parts) > 3 and parts[2] == "agent-store" else None
        mine = [p for p in store_purchases.values() if p["tenantId"] == tenant["id"]]
        if method == "GET" and rest == "products":
            return self.reply(200, [store_product(tenant["id"], p["productId"]) for p in STORE_PRODUCTS])
        if method == "GET" and rest and rest.startswith("products/") and len(parts) == 5:
            product = store_product(tenant["id"], parts[4])
            return self.reply(200, product) if product else self.reply(404, {"code": "STORE_PRODUCT_NOT_FOUND", "message": parts[4]})
        if method == "GET" and rest == "purchases":
            return self.reply(200, mine)
        if method == "POST" and rest == "checkout-orders":
            product = store_product(tenant["id"], request.get("productId"))
            if not product:
                return self.reply(404, {"code": "STORE_PRODUCT_NOT_FOUND", "message": "Unknown product"})
            seats = int(request.get("seatQuantity") or 1)
            order = {"checkoutOrderId": "chk-" + secrets.token_hex(6), "tenantId": tenant["id"], "productId": product["productId"],
                     "seatQuantity": seats, "accountId": account, "status": "PENDING_SETTLEMENT", "paymentChannel": request.get("paymentChannel"),
                     "amountMinor": product["priceMinor"] * seats, "currency": product["currency"], "purchaseId": None}
            store_orders[order["checkoutOrderId"]] = order
            return self.reply(201, order)
        if method == "POST" and rest and rest.startswith("checkout-orders/") and rest.endswith("/verify"):
            order = store_orders.get(parts[4])
            if not order or order["tenantId"] != tenant["id"]:
                return self.reply(404, {"code": "CHECKOUT_ORDER_NOT_FOUND", "message": "Unknown order"})
            return self.reply(200, order)
        if method == "POST" and rest == "purchases":
            product = store_product(tenant["id"], request.get("productId"))
            if not product:
                return self.reply(404, {"code": "STORE_PRODUCT_NOT_FOUND", "message": "Unknown product"})
            if product["priceMinor"] > 0:
                # A paid product is bought only through a checkout order; it is recorded when the order is marked paid.
                return self.reply(402, {"code": "PAYMENT_NOT_SETTLED", "message": "Start a checkout order; it is unpaid until settled"})
            return self.reply(201, record_purchase(tenant, account, product, int(request.get("seatQuantity") or 1)))
        if method == "POST" and rest == "purchases/restore":
            return self.reply(422, {"code": "NATIVE_RECEIPT_NOT_VERIFIED", "message": "No store receipt can be verified here"})
        if method == "POST" and rest and rest.startswith("purchases/") and len(parts) == 6:
            purchase = store_purchases.get(parts[4])
            if not purchase or purchase["tenantId"] != tenant["id"]:
                return self.reply(404, {"code": "PURCHASE_NOT_FOUND", "message": "Unknown purchase"})
            if parts[5] == "cancel":
                purchase["status"] = "CANCELLED_PENDING_PERIOD_END"
                return self.reply(200, purchase)
            return self.reply(402, {"code": "PAYMENT_NOT_SETTLED", "message": "A renewal or usage package needs a settled payment"})
        if rest and rest.startswith("products/") and len(parts) >= 6:
            product_id, action = parts[4], parts[5]
            live = [p for p in mine if p["productId"] == product_id and p["status"] in ("ACTIVE", "CANCELLED_PENDING_PERIOD_END")]
            seats = store_seats.setdefault((tenant["id"], product_id), {})
            if action == "seats" and method == "GET":
                return self.reply(200, list(seats.values()))
            if action == "seats" and method == "POST" and live:
                seat = {"seatAssignmentId": "seat-" + secrets.token_hex(4), "purchaseId": live[0]["purchaseId"], "tenantId": tenant["id"],
                        "productId": product_id, "memberAccountId": request.get("memberAccountId"), "licenceRole": request.get("licenceRole"),
                        "status": "ACTIVE", "assignedByAccountId": account}
                seats[seat["memberAccountId"]] = seat
                return self.reply(201, seat)
            if action == "seats" and method == "DELETE" and len(parts) == 7 and parts[6] in seats:
                seats[parts[6]]["status"] = "REVOKED"
                return self.reply(200, seats[parts[6]])
            if not live:
                return self.reply(403, {"code": "STORE_ENTITLEMENT_REQUIRED", "message": "No live purchase of " + product_id})
            purchase = live[0]
            if action == "refund-revoke":
                purchase["status"] = "REVOKED_REFUNDED"
                purchase["revokedReason"] = request.get("reason")
                return self.reply(200, purchase)
            if action == "usage-consume":
                limits = purchase["usageLimitsSnapshot"]
                turns = purchase["usedMonthlyTurns"] + int(request.get("turns") or 0)
                tokens = purchase["usedMonthlyTokens"] + int(request.get("tokens") or 0)
                if turns > limits.get("monthlyTurns", turns) or tokens > limits.get("monthlyTokenAllowance", tokens):
                    return self.reply(422, {"code": "ALLOWANCE_EXCEEDED", "message": "The monthly allowance is used up"})
                purchase["usedMonthlyTurns"], purchase["usedMonthlyTokens"] = turns, tokens
                return self.reply(200, {"usageEntryId": "usage-" + secrets.token_hex(4), "tenantId": tenant["id"], "productId": product_id,
                                        "accountId": account, "remainingAllowance": {
                                            "monthlyTurnsLimit": limits.get("monthlyTurns"), "monthlyTurnsConsumed": turns,
                                            "monthlyTurnsRemaining": limits["monthlyTurns"] - turns if "monthlyTurns" in limits else None,
                                            "monthlyTokenAllowanceLimit": limits.get("monthlyTokenAllowance"), "monthlyTokensConsumed": tokens,
                                            "monthlyTokensRemaining": limits["monthlyTokenAllowance"] - tokens if "monthlyTokenAllowance" in limits else None}})
        if rest == "support-escalations":
            if method == "POST":
                escalation = dict(request, escalationId="esc-" + secrets.token_hex(4), tenantId=tenant["id"], status="OPEN")
                escalations.append(escalation)
                return self.reply(201, escalation)
            return self.reply(200, {"escalations": [e for e in escalations if e["tenantId"] == tenant["id"]]})
        return self.reply(404, {"code": "NOT_FOUND", "message": "Not a store call of this stand-in"})

    def enterprise(self, method, parts, tenant, user, request):
        """The enterprise agent calls: run preparation (the model policy) and run reports."""
        rest = "/".join(parts[2:])
        if method != "POST":
            return False
        if rest == "runtime-execution/prepare":
            if tenant["kind"] != "BUSINESS":
                self.reply(403, {"code": "ROLE_INSUFFICIENT", "message": "Enterprise runs are for Business workspaces"})
                return True
            self.reply(200, {"tenantId": tenant["id"], "authorized": True, "resolvedProvider": "QWEN_DEDICATED",
                             "resolvedModelId": "qwen2.5-1.5b-instruct-q4_k_m", "resolvedModelVersion": "standin-1",
                             "automaticFallbackAllowed": False,
                             "agentInstructions": f"You are agent {request.get('agentId', 'assistant')} of {tenant['displayName']}."})
            return True
        if len(parts) >= 4 and (parts[2] == "agents" and parts[-1] in ("invoke", "test") or parts[2] == "conversations"):
            run = dict(request, runId="run-" + secrets.token_hex(4), tenantId=tenant["id"], accountId=USERS[user]["accountId"])
            agent_runs.append(run)
            self.reply(201, {"runId": run["runId"], "recorded": True})
            return True
        return False

    def do_POST(self):
        url = urlparse(self.path)
        with lock:
            if url.path == "/auth/staff/establish-browser":
                return self.establish_staff()
            if url.path == "/auth/entra/establish-browser":
                return self.establish_portal()
            if self.headers.get("X-Colter-Identity-Realm") == "STAFF":
                return self.staff_call("POST", url.path)
            if self.headers.get("X-Colter-Identity-Realm") == "CUSTOMER":
                return self.portal_request("POST", url.path)
            if url.path in ("/auth/staff/logout", "/account/logout-all") or \
                    url.path == "/auth/logout" and self.headers.get("X-Colter-Session-Family", "").startswith("portal-family-"):
                return self.sign_out(url.path)
            if url.path.endswith("/oauth2/v2.0/token"):
                return self.token(self.form())
            if url.path.endswith("/oauth2/v2.0/initiate"):
                user = self.form().get("username")
                if user not in USERS:
                    return self.reply(400, {"error": "user_not_found"})
                token = secrets.token_urlsafe(16)
                continuations[token] = user
                return self.reply(200, {"continuation_token": token})
            if url.path.endswith("/oauth2/v2.0/challenge"):
                user = continuations.pop(self.form().get("continuation_token"), None)
                if not user:
                    return self.reply(400, {"error": "invalid_grant"})
                token = secrets.token_urlsafe(16)
                continuations[token] = user
                challenged.append(user)
                return self.reply(200, {"continuation_token": token, "challenge_type": "password"})
            if url.path == "/auth/entra/establish":
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Unknown access token"})
                family = "family-" + secrets.token_hex(6)
                sessions[token] = family
                return self.reply(200, {
                    "accountId": USERS[user]["accountId"], "email": user, "personalTenantId": USERS[user]["tenant"],
                    "expiresAtMillis": int(time.time() * 1000) + SESSION_MILLIS,
                    "deviceId": "device-" + json.loads(self.body() or "{}").get("installationId", "unknown")[:8],
                    "sessionFamilyId": family,
                })
            if url.path == "/auth/native-registration/start":
                # A new customer: the verification code is "mailed" to this process's log.
                request = json.loads(self.body() or "{}")
                email = str(request.get("email") or "").strip().lower()
                if "@" not in email or not request.get("password"):
                    return self.reply(400, {"code": "INVALID_REGISTRATION", "message": "An email address and a password are required"})
                if email in USERS:
                    return self.reply(409, {"code": "ACCOUNT_EXISTS", "message": "This email address already has an account"})
                registration = "reg-" + secrets.token_hex(6)
                registrations[registration] = {"email": email, "password": request["password"], "code": "%06d" % secrets.randbelow(10 ** 6)}
                sys.stderr.write("verification code for %s (%s): %s\n" % (email, registration, registrations[registration]["code"]))
                return self.reply(202, {"registrationId": registration, "status": "VERIFICATION_SENT"})
            if url.path == "/auth/native-registration/confirm":
                # The mailed code creates the account with its own personal tenant.
                request = json.loads(self.body() or "{}")
                pending = registrations.get(request.get("registrationId"))
                if not pending or not hmac.compare_digest(pending["code"], str(request.get("code") or "")):
                    return self.reply(400, {"code": "INVALID_CODE", "message": "The verification code does not match"})
                del registrations[request["registrationId"]]
                suffix = secrets.token_hex(4)
                USERS[pending["email"]] = {"password": pending["password"], "accountId": "account-" + suffix, "tenant": "personal-" + suffix}
                return self.reply(202, {"status": "CONFIRMED", "email": pending["email"]})
            if url.path == "/auth/native-registration/complete":
                # The new customer, signed in, completes: its profile and its one personal tenant.
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                return self.reply(200, {"accountId": USERS[user]["accountId"], "email": user, "status": "ACTIVE",
                                        "personalTenantId": USERS[user]["tenant"], "tenants": own_tenants(user)})
            if url.path == "/auth/logout":
                token, user = self.bearer_user()
                access_tokens.pop(token, None)
                sessions.pop(token, None)
                return self.reply(200, {"status": "signed_out"})
            if url.path == "/support/feedback":
                token, user = self.bearer_user()
                request = json.loads(self.body() or "{}")
                key = self.headers.get("Idempotency-Key")
                if not user or request.get("tenantId") != USERS[user]["tenant"]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
                if not key:
                    return self.reply(400, {"code": "IDEMPOTENCY_KEY_REQUIRED", "message": "Idempotency-Key is required"})
                ticket = feedback.setdefault(key, {"ticketId": "ticket-" + secrets.token_hex(4), "tenantId": request["tenantId"],
                                                   "subject": request.get("subject", ""), "status": "RECEIVED"})
                return self.reply(201, ticket)
            if url.path == "/billing/checkout":
                token, user = self.bearer_user()
                request = json.loads(self.body() or "{}")
                if not user or request.get("tenantId") not in [t["id"] for t in own_tenants(user)]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
                checkout = "chk-" + secrets.token_hex(6)
                checkouts[checkout] = {"tenant": request["tenantId"], "plan": request.get("planKey"), "paid": False}
                port = self.server.server_address[1]
                return self.reply(200, {"tenantId": request["tenantId"], "checkoutId": checkout,
                                        "checkoutUrl": f"http://127.0.0.1:{port}/checkout/{checkout}"})
            if url.path == "/billing/cancel":
                token, user = self.bearer_user()
                tenant = json.loads(self.body() or "{}").get("tenantId")
                if not user or tenant not in [t["id"] for t in own_tenants(user)]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
                cancelled.add(tenant)
                return self.reply(200, billing_state(tenant))
            if url.path == "/commercial/executive-chat/authorize":
                token, user = self.bearer_user()
                if not user:
                    return self.reply(401, {"code": "UNAUTHENTICATED", "message": "Sign in first"})
                request = json.loads(self.body() or "{}")
                if request.get("tenantId") not in [t["id"] for t in own_tenants(user) if t["kind"] == "BUSINESS"]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your Business"})
                return self.reply(200, executive_chat_snapshot(user, request))
            if url.path == "/commercial/usage":
                token, user = self.bearer_user()
                event = json.loads(self.body() or "{}")
                if not user or event.get("tenantId") not in [t["id"] for t in own_tenants(user)]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
                usage.setdefault(event.get("idempotencyKey"), event)
                return self.reply(200, {"recorded": True, "correlationId": event.get("correlationId"),
                                        "idempotencyKey": event.get("idempotencyKey")})
            if url.path.startswith("/entitlement-gate/"):
                # Executive consultation: the gate grants the caller's own tenant once it is paid;
                # call admission answers each step's state; usage is remembered like /commercial/usage.
                token, user = self.bearer_user()
                request = json.loads(self.body() or "{}")
                if not user or request.get("tenantId") not in [t["id"] for t in own_tenants(user)]:
                    return self.reply(403, {"code": "TENANT_FORBIDDEN", "message": "Not your tenant"})
                if url.path == "/entitlement-gate/evaluate":
                    paid = billing_state(request["tenantId"])["status"] == "ACTIVE"
                    return self.reply(200, {"granted": paid, "denialCode": None if paid else "ENTITLEMENT_REQUIRED",
                                            "tenantId": request["tenantId"], "subjectKey": request.get("subjectKey"),
                                            "correlationId": request.get("correlationId"), "accountId": USERS[user]["accountId"]})
                if url.path == "/entitlement-gate/usage":
                    usage.setdefault(request.get("requestKey"), request)
                    return self.reply(200, {"recorded": True})
                action = url.path.rsplit("/", 1)[-1]
                states = {"reserve": "RESERVED", "begin": "INVOKED", "settle": "SETTLED", "release-unused": "RELEASED"}
                if not url.path.startswith("/entitlement-gate/call-admission/") or action not in states:
                    return self.reply(404, {"error": "not_found"})
                return self.reply(200, dict(request, state=states[action], admissionId="adm-" + request.get("requestKey", ""),
                                            invocationGranted=action == "begin"))
            if url.path.startswith("/stand-in/checkouts/") and url.path.endswith("/mark-paid"):
                order = store_orders.get(url.path.split("/")[3])
                if order and order["status"] == "PENDING_SETTLEMENT":
                    # The store order's payment settled: its purchase is recorded now, never before.
                    user = next(u for u, r in USERS.items() if r["accountId"] == order["accountId"])
                    purchase = record_purchase(store_tenant(user, order["tenantId"]), order["accountId"],
                                               store_product(order["tenantId"], order["productId"]), order["seatQuantity"], order["checkoutOrderId"])
                    order.update(status="SETTLED", purchaseId=purchase["purchaseId"])
                    return self.reply(200, {"paid": True, "purchaseId": purchase["purchaseId"]})
                checkout = checkouts.get(url.path.split("/")[3])
                if not checkout:
                    return self.reply(404, {"error": "unknown checkout"})
                checkout["paid"] = True
                return self.reply(200, {"paid": True})
            if url.path.startswith("/tenants/"):
                return self.store("POST", url.path, json.loads(self.body() or "{}"))
        self.reply(404, {"error": "not_found"})

    def token(self, form):
        grant = form.get("grant_type")
        if grant == "authorization_code":
            issued = codes.pop(form.get("code"), None)
            verifier = form.get("code_verifier", "")
            if not issued or issued["redirect_uri"] != form.get("redirect_uri") or issued["client_id"] != form.get("client_id"):
                return self.reply(400, {"error": "invalid_grant"})
            if b64url(hashlib.sha256(verifier.encode()).digest()) != issued["challenge"]:
                return self.reply(400, {"error": "invalid_grant", "error_description": "PKCE verification failed"})
            return self.reply(200, issue_tokens(issued["user"], issued["client_id"], issued["nonce"]))
        if "password" in form:
            # The desktop's token step carries the password only; it answers the newest open challenge.
            if not challenged:
                return self.reply(400, {"error": "invalid_grant"})
            user = challenged[-1]
            if not hmac.compare_digest(USERS[user]["password"], form["password"]):
                return self.reply(400, {"error": "invalid_grant", "error_description": "Wrong password"})
            challenged.pop()
            return self.reply(200, issue_tokens(user, None, None))
        return self.reply(400, {"error": "unsupported_grant_type"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8211
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
