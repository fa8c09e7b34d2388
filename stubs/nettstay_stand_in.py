#!/usr/bin/env python3
"""Stand-in for Nettstay, the observed company's system that Observe reads.

Serves only the allow-listed reads the Observe connector makes: health, the sign-in flow
(CSRF, login, /api/auth/me), properties and finance (income, expenses, finance summary).
Every answer is computed from the request and the data file (default nettstay-data.json
beside this script, re-read on each request, so editing it changes the next Observe cycle).
Any other path answers 404. Standard library only.

    python3 stubs/nettstay_stand_in.py [port] [data-file]

Point the host at it with NETTSTAY_BASE_URL=http://127.0.0.1:<port>, NETTSTAY_USERNAME,
NETTSTAY_PASSWORD and NETTSTAY_ORGANISATION_ID taken from the data file.
"""
import json
import os
import secrets
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8241
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "nettstay-data.json")
CSRF = {}      # csrf cookie value -> issued
SESSIONS = {}  # session cookie value -> user email


def data():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


class Handler(BaseHTTPRequestHandler):
    def cookies(self):
        jar = {}
        for part in (self.headers.get("Cookie") or "").split(";"):
            if "=" in part:
                name, value = part.strip().split("=", 1)
                jar[name] = value
        return jar

    def reply(self, status, body, cookies=()):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        for cookie in cookies:
            self.send_header("Set-Cookie", cookie + "; Path=/; HttpOnly")
        self.end_headers()
        self.wfile.write(raw)

    def user(self):
        return SESSIONS.get(self.cookies().get("connect.sid", ""))

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        d = data()
        if path == "/health":
            return self.reply(200, {"service": "nettstay-stand-in", "status": "healthy", "time": now()})
        if path == "/api/auth/csrf":
            token = secrets.token_hex(16)
            CSRF[token] = True
            return self.reply(200, {"csrfToken": token}, ["csrf=" + token])
        email = self.user()
        if email is None:
            return self.reply(401, {"error": "UNAUTHENTICATED"})
        if path == "/api/auth/me":
            return self.reply(200, {"user": {"email": email, "role": "staff"}, "organisationId": d["organisationId"]})
        if path == "/api/properties":
            return self.reply(200, d["properties"])
        if path == "/api/finance/income":
            return self.reply(200, d["income"])
        if path == "/api/finance/expenses":
            return self.reply(200, d["expenses"])
        if path == "/api/analytics/finance-summary":
            income = sum(row["amount"] for row in d["income"])
            expenses = sum(row["amount"] for row in d["expenses"])
            return self.reply(200, {"income": income, "expenses": expenses, "netIncome": income - expenses,
                                    "properties": len(d["properties"]), "time": now()})
        if path == "/api/analytics/top-properties":
            totals = {p["id"]: 0 for p in d["properties"]}
            for row in d["income"]:
                totals[row.get("propertyId")] = totals.get(row.get("propertyId"), 0) + row["amount"]
            ranked = sorted(d["properties"], key=lambda p: -totals.get(p["id"], 0))
            return self.reply(200, [{"id": p["id"], "name": p.get("name"), "income": totals.get(p["id"], 0)} for p in ranked])
        return self.reply(404, {"error": "NOT_FOUND"})

    def do_POST(self):
        if self.path != "/api/auth/login":
            return self.reply(404, {"error": "NOT_FOUND"})
        csrf = self.cookies().get("csrf")
        if not csrf or CSRF.pop(csrf, None) is None or self.headers.get("x-csrf-token") != csrf:
            return self.reply(403, {"error": "CSRF"})
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "MALFORMED"})
        users = {u["email"]: u["password"] for u in data()["users"]}
        if users.get(body.get("email")) != body.get("password") or body.get("email") is None:
            return self.reply(401, {"error": "UNAUTHENTICATED"})
        session = secrets.token_hex(24)
        SESSIONS[session] = body["email"]
        return self.reply(200, {"message": "Welcome back"}, ["connect.sid=" + session])

    def log_message(self, fmt, *args):
        sys.stderr.write("nettstay-stand-in: " + (fmt % args) + "\n")


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
