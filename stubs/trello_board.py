#!/usr/bin/env python3
# Stand-in for the Trello REST API (api.trello.com), for running the delivery daemon by hand.
# It serves only the calls TrelloHttpGateway makes, for the boards in a JSON file it loads and
# writes back:  GET /1/boards/{id}, /1/boards/{id}/lists, /1/boards/{id}/labels,
# /1/boards/{id}/cards, /1/cards/{id};  PUT /1/cards/{id} with desc= or idList=.
# Every request must carry the key= and token= given on the command line.
#
#   python3 stubs/trello_board.py --port 8201 --data board.json --key K --token T
#
# board.json: {"boards": [{"id", "shortLink", "closed"}], "lists": [{"id", "name", "idBoard"}],
#              "labels": [{"id", "name", "idBoard"}],
#              "cards": [{"id", "idBoard", "idList", "name", "desc", "idLabels", "closed"}]}
import argparse
import json
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

LOCK = threading.Lock()


class Board(BaseHTTPRequestHandler):
    def _answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _request(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if query.get("key") != self.server.key or query.get("token") != self.server.token:
            self._answer(401, {"message": "invalid key or token"})
            return None, None
        return [p for p in url.path.split("/") if p], query

    def _fields(self, row, query):
        fields = query.get("fields")
        if not fields or fields == "all":
            return row
        wanted = fields.split(",")
        return {k: v for k, v in row.items() if k in wanted or k == "id"}

    def do_GET(self):
        parts, query = self._request()
        if parts is None:
            return
        data = self.server.data
        with LOCK:
            if parts[:2] == ["1", "boards"] and len(parts) >= 3:
                board = next((b for b in data["boards"] if b["id"] == parts[2] or b.get("shortLink") == parts[2]), None)
                if board is None:
                    return self._answer(404, {"message": "board not found"})
                if len(parts) == 3:
                    return self._answer(200, self._fields(board, query))
                kind = parts[3]
                if kind in ("lists", "labels", "cards"):
                    rows = [r for r in data[kind] if r.get("idBoard") == board["id"]]
                    if kind == "cards" and query.get("filter") not in ("all", "closed"):
                        rows = [r for r in rows if not r.get("closed")]
                    if kind == "labels":
                        rows = rows[: int(query.get("limit", "50"))]
                    return self._answer(200, [self._fields(r, query) for r in rows])
            if parts[:2] == ["1", "cards"] and len(parts) == 3:
                card = next((c for c in data["cards"] if c["id"] == parts[2]), None)
                if card is None:
                    return self._answer(404, {"message": "card not found"})
                return self._answer(200, card)
        self._answer(404, {"message": "no such resource"})

    def do_PUT(self):
        parts, query = self._request()
        if parts is None:
            return
        if parts[:2] != ["1", "cards"] or len(parts) != 3:
            return self._answer(404, {"message": "no such resource"})
        data = self.server.data
        with LOCK:
            card = next((c for c in data["cards"] if c["id"] == parts[2]), None)
            if card is None:
                return self._answer(404, {"message": "card not found"})
            if "idList" in query:
                if not any(l["id"] == query["idList"] and l["idBoard"] == card["idBoard"] for l in data["lists"]):
                    return self._answer(400, {"message": "invalid value for idList"})
                card["idList"] = query["idList"]
            if "desc" in query:
                card["desc"] = query["desc"]
            with open(self.server.path, "w") as out:
                json.dump(data, out, indent=2)
            self._answer(200, card)

    def log_message(self, format, *args):
        print("trello-stand-in: " + format % args, flush=True)


def main():
    parser = argparse.ArgumentParser(description="Trello stand-in for the delivery daemon")
    parser.add_argument("--port", type=int, default=8201)
    parser.add_argument("--data", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--token", required=True)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Board)
    server.path = args.data
    with open(args.data) as source:
        server.data = json.load(source)
    server.key, server.token = args.key, args.token
    print(f"trello-stand-in: serving {args.data} on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
