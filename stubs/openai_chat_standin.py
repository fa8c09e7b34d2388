#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible model server (a remote Qwen endpoint), for hand runs only.

It is no language model: it answers POST /v1/chat/completions with a reply worked out of the
request (the last user message's word count, its longest word and its first words), streamed as
OpenAI-style SSE chunks with a final usage chunk when "stream" is true, else as one JSON answer.
Token counts are the whitespace word counts of the prompt and reply. GET /v1/models lists the one
model the stand-in was started with. If started with an API key, calls without it get 401.

    python3 stubs/openai_chat_standin.py PORT [MODEL] [API_KEY]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8251
MODEL = sys.argv[2] if len(sys.argv) > 2 else "qwen-standin"
API_KEY = sys.argv[3] if len(sys.argv) > 3 else None


def reply_for(messages):
    user = [m.get("content", "") for m in messages if m.get("role") == "user"]
    last = user[-1] if user else ""
    words = last.split()
    longest = max(words, key=len) if words else "(none)"
    head = " ".join(words[:6])
    return f"Stand-in answer to \"{head}\": {len(words)} words, longest word \"{longest}\"."


class Handler(BaseHTTPRequestHandler):
    def _json(self, status, obj):
        data = json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _authorised(self):
        if API_KEY and self.headers.get("Authorization") != f"Bearer {API_KEY}":
            self._json(401, {"error": {"message": "invalid api key"}})
            return False
        return True

    def do_GET(self):
        if not self._authorised():
            return
        if self.path.rstrip("/") == "/v1/models":
            return self._json(200, {"object": "list", "data": [{"id": MODEL, "object": "model"}]})
        self._json(404, {"error": {"message": "not found"}})

    def do_POST(self):
        if not self._authorised():
            return
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self._json(404, {"error": {"message": "not found"}})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        messages = body.get("messages", [])
        text = reply_for(messages)
        limit = body.get("max_tokens")
        pieces = text.split(" ")
        if isinstance(limit, int) and limit > 0:
            pieces = pieces[:limit]
        prompt_tokens = sum(len(str(m.get("content", "")).split()) for m in messages)
        usage = {"prompt_tokens": prompt_tokens, "completion_tokens": len(pieces),
                 "total_tokens": prompt_tokens + len(pieces)}
        model = body.get("model") or MODEL
        if not body.get("stream"):
            return self._json(200, {"id": "chatcmpl-standin", "model": model, "usage": usage,
                                    "choices": [{"index": 0, "message": {"role": "assistant", "content": " ".join(pieces)}}]})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        for i, piece in enumerate(pieces):
            chunk = {"id": "chatcmpl-standin", "model": model,
                     "choices": [{"index": 0, "delta": {"content": piece if i == 0 else " " + piece}}]}
            self.wfile.write(f"data: {json.dumps(chunk)}\n\n".encode())
        self.wfile.write(f"data: {json.dumps({'choices': [], 'usage': usage})}\n\n".encode())
        self.wfile.write(b"data: [DONE]\n\n")
        self.wfile.flush()
        self.close_connection = True

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
