#!/usr/bin/env python3
"""Stand-in for the two Azure services the hosted host reads its cost from, for trying it by hand:
the Container App's managed identity endpoint (GET <IDENTITY_ENDPOINT>?resource=...&api-version=...
with the X-IDENTITY-HEADER secret, answering an access token for Azure Resource Manager) and Cost
Management's query (POST /subscriptions/<id>/providers/Microsoft.CostManagement/query, month to
date, Daily or no granularity, grouped by the dimensions the request names).

Standard library only. The cost rows are computed from a small data file (default
stubs/azure-cost-data.json: the subscription, the identity header secret, the currency and each
service's cost per day), read again on every request, so changing it changes the next query's
answer: each service costs its daily figure on every posted day of the current UTC month (the 1st
up to yesterday). Only tokens this process issued are accepted, and only for the file's subscription.

    python3 stubs/azure_cost_standin.py [port] [data-file]     (default 8232)

Point the host at it with IDENTITY_ENDPOINT=http://127.0.0.1:<port>/msi/token,
IDENTITY_HEADER=<the file's identityHeader>, COLTER_AZURE_SUBSCRIPTION_ID=<the file's subscriptionId>
and COLTER_AZURE_MANAGEMENT_URL=http://127.0.0.1:<port>.
"""
import datetime
import json
import os
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "azure-cost-data.json")
RESOURCE = "https://management.azure.com/"
tokens = {}  # access token -> expiry (epoch seconds)


def data():
    with open(DATA) as f:
        return json.load(f)


def rows(query, figures):
    """The month-to-date rows the query asks for: cost, UsageDate (Daily only), then its grouping dimensions."""
    dataset = query.get("dataset") or {}
    daily = dataset.get("granularity") == "Daily"
    grouping = [g.get("name") for g in dataset.get("grouping") or []]
    today = datetime.datetime.now(datetime.timezone.utc).date()
    days = [today.replace(day=d) for d in range(1, today.day)]
    columns = [{"name": "Cost", "type": "Number"}] + ([{"name": "UsageDate", "type": "Number"}] if daily else [])
    columns += [{"name": name, "type": "String"} for name in grouping]
    out = []
    for service, per_day in sorted(figures["dailyCost"].items()):
        values = {"ServiceName": service, "Currency": figures["currency"]}
        dims = [values.get(name, "") for name in grouping]
        if daily:
            out += [[round(per_day, 2), int(day.strftime("%Y%m%d"))] + dims for day in days]
        elif days:
            out.append([round(per_day * len(days), 2)] + dims)
    return columns, out


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        sys.stderr.write("azure-cost-standin: " + (fmt % args) + "\n")

    def reply(self, status, body):
        raw = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        if url.path != "/msi/token":
            return self.reply(404, {"error": "not_found"})
        if self.headers.get("X-IDENTITY-HEADER") != data()["identityHeader"]:
            return self.reply(401, {"error": "unauthorized", "error_description": "X-IDENTITY-HEADER does not match"})
        if query.get("resource") != RESOURCE or not query.get("api-version"):
            return self.reply(400, {"error": "invalid_resource", "error_description": "Only " + RESOURCE + " is served"})
        token, expires = secrets.token_urlsafe(24), int(time.time()) + 3600
        tokens[token] = expires
        self.reply(200, {"access_token": token, "expires_on": str(expires), "resource": RESOURCE, "token_type": "Bearer"})

    def do_POST(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if len(parts) != 5 or parts[0] != "subscriptions" or parts[2:] != ["providers", "Microsoft.CostManagement", "query"]:
            return self.reply(404, {"error": {"code": "NotFound", "message": url.path}})
        auth = self.headers.get("Authorization", "")
        if tokens.get(auth[7:] if auth.startswith("Bearer ") else "", 0) < time.time():
            return self.reply(401, {"error": {"code": "InvalidAuthenticationToken", "message": "The access token is invalid"}})
        figures = data()
        if parts[1] != figures["subscriptionId"]:
            return self.reply(404, {"error": {"code": "SubscriptionNotFound", "message": "Subscription " + parts[1] + " not found"}})
        query = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        if query.get("timeframe") != "MonthToDate":
            return self.reply(400, {"error": {"code": "BadRequest", "message": "Only MonthToDate is served"}})
        columns, found = rows(query, figures)
        self.reply(200, {"id": url.path, "type": "Microsoft.CostManagement/query",
                         "properties": {"nextLink": None, "columns": columns, "rows": found}})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8232
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
