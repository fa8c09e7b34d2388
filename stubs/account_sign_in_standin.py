#!/usr/bin/env python3
"""Stand-in for the two outside servers of the desktop's account sign-in, for trying it by hand:
the customer identity authority (OAuth 2.0 authorize/token with PKCE, and the native-auth
initiate/challenge/token steps) and the account control plane (establish, logout, billing, support
feedback, privacy export, and for executive chat the account's tenants, the Business authorisation
of executives and usage records).

Standard library only. Its users and passwords are the small table below; every answer is computed
from the request and what this process remembers (issued codes, continuation tokens, access tokens,
subscriptions). Billing answers "no subscription" until a checkout is marked paid by an explicit
POST /stand-in/checkouts/<id>/mark-paid. The licence request (GET /account/license) is always refused.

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

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        with lock:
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
        self.reply(404, {"error": "not_found"})

    def do_POST(self):
        url = urlparse(self.path)
        with lock:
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
            if url.path.startswith("/stand-in/checkouts/") and url.path.endswith("/mark-paid"):
                checkout = checkouts.get(url.path.split("/")[3])
                if not checkout:
                    return self.reply(404, {"error": "unknown checkout"})
                checkout["paid"] = True
                return self.reply(200, {"paid": True})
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
