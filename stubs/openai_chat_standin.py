#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible model server (a remote Qwen endpoint), for hand runs only.

It is no language model: it answers POST /v1/chat/completions with a reply worked out of the
request (the last user message's word count, its longest word and its first words), streamed as
OpenAI-style SSE chunks with a final usage chunk when "stream" is true, else as one JSON answer.
Token counts are the whitespace word counts of the prompt and reply. GET /v1/models lists the one
model the stand-in was started with. If started with an API key, calls without it get 401.

A delivery worker's prompt ("You are the <ROLE> of a governed software delivery ...") gets the
worker's JSON form instead, computed from the card in the prompt: every role but the BUILDER
approves with a summary naming the item, objective and acceptance; the BUILDER proposes the
change the acceptance lines state, in one of two forms per line (TEXT may hold \n for new lines):
  file: PATH contains: TEXT         -> PATH keeps its lines, TEXT is appended when not yet in it
  file: PATH replaces: OLD with: NEW -> PATH with every OLD replaced by NEW
It writes each file's whole new content from the text the prompt shows for it (a file shown
MISSING starts empty) and answers BLOCKED when no acceptance line has either form.

An instruction turn's prompt ("User Instruction:" ...) is answered with one clarifying question
naming the instruction (CLARIFY: ...); its continuation ("Original User Instruction:" ... with the
answered questions) with FINAL: the instruction and every answer the user gave.

    python3 stubs/openai_chat_standin.py PORT [MODEL] [API_KEY]
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8251
MODEL = sys.argv[2] if len(sys.argv) > 2 else "qwen-standin"
API_KEY = sys.argv[3] if len(sys.argv) > 3 else None


def delivery_answer(prompt):
    """The delivery worker's JSON answer to [prompt], or None when it is no delivery worker prompt."""
    role = re.match(r"You are the ([A-Z_]+) of a governed software delivery", prompt)
    if not role:
        return None
    role = role.group(1)
    field = lambda name: (re.search(rf"^{name} (.*)$", prompt, re.M) or [None, ""])[1].strip()
    acceptance = re.findall(r"^Acceptance (\S+) \([A-Z_]+\): (.*)$", prompt, re.M)
    files = {}
    for block in re.finditer(r"^--- ([^\n]+) \(sha256 (\S+)\)\n(.*?)(?=^--- [^\n]+ \(sha256 \S+\)$|^Answer with one JSON object)", prompt, re.M | re.S):
        files[block.group(1)] = "" if block.group(2) == "MISSING" else block.group(3)[:-1]
    item = field("Item")
    summary = f"{role} on {item}: {field('Objective:')} (acceptance: {', '.join(i for i, _ in acceptance) or 'none'})"
    if role != "BUILDER":
        return {"summary": "Approved. " + summary, "verdict": "APPROVE", "findings": [f"{i}: {text}" for i, text in acceptance]}
    changes = {}
    for _, text in acceptance:
        form = re.fullmatch(r"file: (\S+) (?:contains: (.*)|replaces: (.*?) with: (.*))", text.strip())
        if not form:
            continue
        path = form.group(1)
        content = changes.get(path, files.get(path, ""))
        if form.group(2) is not None:
            wanted = form.group(2).replace("\\n", "\n")
            if wanted not in content:
                content += ("" if content == "" or content.endswith("\n") else "\n") + wanted + "\n"
        else:
            content = content.replace(form.group(3).replace("\\n", "\n"), form.group(4).replace("\\n", "\n"))
        changes[path] = content
    if not changes:
        return {"summary": "No acceptance line says which file to write. " + summary, "verdict": "BLOCKED", "findings":
                ["The acceptance needs a line 'file: PATH contains: TEXT' or 'file: PATH replaces: OLD with: NEW'"], "changes": []}
    return {"summary": f"Writes {', '.join(changes)}. " + summary, "verdict": "APPROVE",
            "findings": [f"{i}: {text}" for i, text in acceptance], "changes": [{"path": p, "content": c} for p, c in changes.items()]}


def reply_for(messages):
    user = [m.get("content", "") for m in messages if m.get("role") == "user"]
    last = user[-1] if user else ""
    if last.startswith("User Instruction:"):
        task = last.split("\n", 1)[-1].strip().rstrip(".?!")
        return f"CLARIFY: For which target should I {task[:1].lower() + task[1:]}?"
    if last.startswith("Original User Instruction:"):
        instruction = last.split("\n")[1].strip().rstrip(".?!")
        return f"FINAL: {instruction}, for {' and '.join(re.findall(r'^User Answer: (.*)$', last, re.M))}."
    delivery = delivery_answer(last)
    if delivery is not None:
        return json.dumps(delivery)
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
