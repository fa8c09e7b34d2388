#!/usr/bin/env python3
# Stand-in for the code host's REST API (api.github.com), for running delivery by hand. It serves
# the pull-request and CI calls of the delivery code host, for repositories whose pushes go to local
# bare repositories (the tester's own `git config --global url.<bare>.insteadOf
# https://github.com/<owner>/<name>.git`); it reads each bare repository for branches, commits and
# workflow files and keeps its pull requests and workflow runs in memory:
#
#   GET  /repos/{o}/{r}                         full_name, private (false), default_branch (bare HEAD)
#   GET  /repos/{o}/{r}/commits/{ref}           sha of a branch or commit
#   GET  /repos/{o}/{r}/contents/{path}?ref=    a folder's entries at ref (name, path, blob sha, type)
#   GET  /repos/{o}/{r}/pulls?state=open&head=o:branch    open pull requests; head.sha follows the branch
#   POST /repos/{o}/{r}/pulls  {title, head, base, body}  422 when the head branch is missing or already has one
#   GET  /repos/{o}/{r}/actions/runs?branch=&head_sha=    workflow runs of a pushed branch head
#   GET  /repos/{o}/{r}/commits/{ref}/check-runs           the same runs as checks
#
# A branch head gets one run per workflow file at that commit (.github/workflows/*.yml|yaml) when
# first asked for: it checks the commit out into a scratch folder and runs each `run: <command>`
# line of the workflow there with sh (on this machine: it stands in for a runner too). The run is
# queued, then in_progress, then completed with success when every command exited 0, else failure.
#
#   python3 stubs/github_code_host.py --port 8202 --repository example-org/delivery-try=/tmp/x/origin.git --token T
import argparse
import hashlib
import json
import re
import subprocess
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

LOCK = threading.Lock()


def git(bare, *args):
    result = subprocess.run(["git", "--git-dir", bare, *args], capture_output=True, text=True)
    return result.stdout.strip() if result.returncode == 0 else None


class Repository:
    def __init__(self, name, bare):
        self.name, self.bare, self.pulls, self.runs = name, bare, [], {}

    def default_branch(self):
        return (git(self.bare, "symbolic-ref", "--short", "HEAD") or "main")

    def resolve(self, ref):
        return git(self.bare, "rev-parse", "--verify", "--quiet", f"{ref}^{{commit}}")

    def branch_head(self, branch):
        return git(self.bare, "rev-parse", "--verify", "--quiet", f"refs/heads/{branch}")

    def pull_view(self, pull):
        return {"number": pull["number"], "state": "open", "title": pull["title"], "body": pull["body"],
                "html_url": f"https://github.com/{self.name}/pull/{pull['number']}",
                "head": {"ref": pull["head"], "sha": self.branch_head(pull["head"])},
                "base": {"ref": pull["base"], "sha": self.branch_head(pull["base"])}}

    def workflow_runs(self, branch, sha):
        """The runs of [branch] at [sha]: none unless sha is that branch's pushed head; started once."""
        key = (branch, sha)
        if key not in self.runs:
            if self.branch_head(branch) != sha:
                return []
            listing = git(self.bare, "ls-tree", sha, "--", ".github/workflows/") or ""
            files = [line.split("\t", 1)[1] for line in listing.splitlines() if re.search(r"\.ya?ml$", line)]
            self.runs[key] = [{"id": int(hashlib.sha256(f"{self.name}:{path}:{sha}".encode()).hexdigest()[:12], 16),
                               "name": workflow_name(git(self.bare, "show", f"{sha}:{path}") or "", path), "path": path,
                               "head_branch": branch, "head_sha": sha, "event": "push", "status": "queued", "conclusion": None}
                              for path in files]
            for run in self.runs[key]:
                threading.Thread(target=self.execute, args=(run,), daemon=True).start()
        return [dict(run) for run in self.runs[key]]

    def execute(self, run):
        with LOCK:
            run["status"] = "in_progress"
        text = git(self.bare, "show", f"{run['head_sha']}:{run['path']}") or ""
        commands = [match.strip().strip("'\"") for match in re.findall(r"^\s*-?\s*run:\s*(\S.*)$", text, re.M)]
        with tempfile.TemporaryDirectory(prefix="code-host-run-") as folder:
            archive = subprocess.run(["git", "--git-dir", self.bare, "archive", run["head_sha"]], capture_output=True)
            subprocess.run(["tar", "-x", "-C", folder], input=archive.stdout)
            passed = archive.returncode == 0
            for command in commands:
                if passed:
                    try:
                        passed = subprocess.run(["sh", "-c", command], cwd=folder, timeout=600).returncode == 0
                    except subprocess.TimeoutExpired:
                        passed = False
        with LOCK:
            run.update(status="completed", conclusion="success" if passed else "failure")


def workflow_name(text, path):
    found = re.search(r"^name:\s*(.+)$", text, re.M)
    return found.group(1).strip().strip("'\"") if found else path.rsplit("/", 1)[-1]


class CodeHost(BaseHTTPRequestHandler):
    def _answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def _route(self):
        if self.server.token and self.headers.get("Authorization") not in (f"Bearer {self.server.token}", f"token {self.server.token}"):
            self._answer(401, {"message": "Bad credentials"})
            return None, None, None
        url = urlparse(self.path)
        parts = [unquote(p) for p in url.path.split("/") if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        repository = self.server.repositories.get("/".join(parts[1:3])) if parts[:1] == ["repos"] and len(parts) >= 3 else None
        if repository is None:
            self._answer(404, {"message": "Not Found"})
            return None, None, None
        return repository, parts[3:], query

    def do_GET(self):
        repository, rest, query = self._route()
        if repository is None:
            return
        with LOCK:
            if not rest:
                return self._answer(200, {"full_name": repository.name, "private": False, "default_branch": repository.default_branch()})
            if rest[0] == "commits" and len(rest) >= 2:
                sha = repository.resolve("/".join(rest[1:]) if rest[-1] != "check-runs" else "/".join(rest[1:-1]))
                if sha is None:
                    return self._answer(422, {"message": f"No commit found for SHA: {'/'.join(rest[1:])}"})
                if rest[-1] != "check-runs":
                    return self._answer(200, {"sha": sha})
                branches = (git(repository.bare, "for-each-ref", "--points-at", sha, "--format=%(refname:short)", "refs/heads") or "").split()
                checks = [run for branch in branches for run in repository.workflow_runs(branch, sha)]
                return self._answer(200, {"total_count": len(checks), "check_runs": [
                    {"id": run["id"], "name": run["name"], "head_sha": sha, "status": run["status"], "conclusion": run["conclusion"]} for run in checks]})
            if rest[0] == "contents":
                sha = repository.resolve(query.get("ref") or repository.default_branch())
                folder = "/".join(rest[1:]).strip("/")
                listing = git(repository.bare, "ls-tree", sha, "--", folder + "/") if sha else None
                if not listing:
                    return self._answer(404, {"message": "Not Found"})
                return self._answer(200, [
                    {"name": path.rsplit("/", 1)[-1], "path": path, "sha": meta.split()[2], "type": "dir" if meta.split()[1] == "tree" else "file"}
                    for meta, path in (line.split("\t", 1) for line in listing.splitlines())])
            if rest == ["pulls"]:
                head = query.get("head", "")
                branch = head.split(":", 1)[-1]
                pulls = [repository.pull_view(p) for p in repository.pulls if not head or p["head"] == branch]
                return self._answer(200, pulls if query.get("state", "open") in ("open", "all") else [])
            if rest == ["actions", "runs"]:
                branch, sha = query.get("branch"), query.get("head_sha")
                if not branch or not sha:
                    return self._answer(422, {"message": "branch and head_sha are required by this stand-in"})
                runs = repository.workflow_runs(branch, sha)
                return self._answer(200, {"total_count": len(runs), "workflow_runs": runs})
        self._answer(404, {"message": "Not Found"})

    def do_POST(self):
        repository, rest, _ = self._route()
        if repository is None:
            return
        if rest != ["pulls"]:
            return self._answer(404, {"message": "Not Found"})
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        head, base = str(body.get("head", "")).split(":", 1)[-1], body.get("base") or repository.default_branch()
        with LOCK:
            if not body.get("title") or repository.branch_head(head) is None or repository.branch_head(base) is None:
                return self._answer(422, {"message": "Validation Failed", "errors": [{"resource": "PullRequest", "field": "head", "code": "invalid"}]})
            if any(p["head"] == head for p in repository.pulls):
                return self._answer(422, {"message": "Validation Failed", "errors": [
                    {"resource": "PullRequest", "code": "custom", "message": f"A pull request already exists for {repository.name.split('/')[0]}:{head}."}]})
            pull = {"number": len(repository.pulls) + 1, "title": body["title"], "body": body.get("body") or "", "head": head, "base": base}
            repository.pulls.append(pull)
            self._answer(201, repository.pull_view(pull))

    def log_message(self, format, *args):
        print("code-host-stand-in: " + format % args, flush=True)


def main():
    parser = argparse.ArgumentParser(description="Code host stand-in for delivery")
    parser.add_argument("--port", type=int, default=8202)
    parser.add_argument("--repository", action="append", required=True, help="owner/name=/path/to/bare.git")
    parser.add_argument("--token")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), CodeHost)
    server.repositories = {name: Repository(name, bare) for name, bare in (item.split("=", 1) for item in args.repository)}
    server.token = args.token
    print(f"code-host-stand-in: serving {', '.join(server.repositories)} on http://127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
