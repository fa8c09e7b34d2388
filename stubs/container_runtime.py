#!/usr/bin/env python3
# Stand-in for the pinned container runtime client (the `docker` binary that an isolation
# configuration names). IT ISOLATES NOTHING: no namespaces, no network cut, no read-only root, no
# user switch, no memory, process or CPU limits. It only lets a delivery run's confined steps run
# by hand: it takes the command `DeliveryIsolatedExecutor.containerCommand` builds and runs the java
# command it carries as an ordinary child process of this machine, in the mounted folder.
#
#   stubs/container_runtime.py [--host unix:///abs/socket] [--config DIR] run [options] IMAGE CMD...
#   stubs/container_runtime.py [--host ...] container inspect [--format '{{.State.Running}}'] NAME
#   stubs/container_runtime.py [--host ...] container rm [--force] NAME
#   stubs/container_runtime.py images          # the one image it has, pinned by digest
#
# Its one image is the JDK of the `java` on its PATH (else /usr/bin): the image's /opt/java/openjdk
# is that JDK, and the image digest is the SHA-256 of the JDK's `release` file, so a run asking for
# any other digest is refused as a missing image. `--mount type=bind,source=S,target=T` and `-v S:T`
# map T to S, `--tmpfs T` maps T to a fresh folder removed after the run; every argument naming a
# mapped path is rewritten. It works in `-w` or else the first bound folder. It keeps its containers
# (name, labels, pid, status, exit code) as JSON files in `<socket>.containers/`, so `inspect` and
# `rm` answer from what `run` did; an exited container stays until `rm` (or `run --rm`).
# Operators pin it like any client: its absolute path and `sha256sum stubs/container_runtime.py`.
import ctypes
import hashlib
import json
import os
import re
import shutil
import signal
import subprocess
import sys
import tempfile
import time
import uuid

IMAGE_JDK = "/opt/java/openjdk"
VALUE_OPTIONS = {"--name", "--label", "-l", "--mount", "-v", "--volume", "--user", "-u", "--workdir", "-w", "--env", "-e",
                 "--tmpfs", "--memory", "-m", "--cpus", "--pids-limit", "--stop-timeout", "--network", "--security-opt",
                 "--cap-drop", "--cidfile", "--entrypoint"}


def fail(message, code=1):
    print(message, file=sys.stderr)
    sys.exit(code)


def jdk_home():
    java = shutil.which("java", path=os.environ.get("PATH") or os.defpath)
    if not java:
        fail("container runtime stand-in: no java on PATH to serve as its image", 125)
    return os.path.dirname(os.path.dirname(os.path.realpath(java)))


def image_digest(home):
    with open(os.path.join(home, "release"), "rb") as release:
        return hashlib.sha256(release.read()).hexdigest()


def state_dir(host):
    if not host.startswith("unix:///"):
        fail(f"Cannot connect to the container daemon at {host}: only unix:///absolute/socket is served")
    folder = host[len("unix://"):] + ".containers"
    if not os.path.isdir(os.path.dirname(folder)):
        fail(f"Cannot connect to the container daemon at {host}: its folder does not exist")
    os.makedirs(folder, exist_ok=True)
    return folder


def record_path(state, name):
    if not re.fullmatch(r"[A-Za-z0-9][A-Za-z0-9_.-]*", name):
        fail(f"Invalid container name: {name}")
    return os.path.join(state, name + ".json")


def load(state, name):
    path = record_path(state, name)
    if not os.path.exists(path):
        return None
    with open(path) as source:
        record = json.load(source)
    # A container whose client was killed ended with its process.
    if record["status"] == "running" and not alive(record["pid"]):
        record.update(status="exited", exitCode=137)
        save(state, record)
    return record


def save(state, record):
    path = record_path(state, record["name"])
    with open(path + ".tmp", "w") as out:
        json.dump(record, out)
    os.replace(path + ".tmp", path)


def alive(pid):
    try:
        with open(f"/proc/{pid}/stat") as stat:
            return stat.read().rsplit(")", 1)[1].split()[0] != "Z"
    except OSError:
        return False


def parse_run(args):
    options, index = [], 0
    while index < len(args) and args[index].startswith("-"):
        flag = args[index]
        if "=" in flag and flag.startswith("--"):
            options.append(tuple(flag.split("=", 1)))
        elif flag in VALUE_OPTIONS:
            if index + 1 >= len(args):
                fail(f"flag needs an argument: {flag}", 125)
            options.append((flag, args[index + 1]))
            index += 1
        else:
            options.append((flag, None))
        index += 1
    if index >= len(args):
        fail("\"run\" requires an image", 125)
    return options, args[index], args[index + 1:]


def run(state, args):
    options, image, command = parse_run(args)
    home = jdk_home()
    match = re.fullmatch(r"([a-z0-9][a-z0-9._/-]*)@sha256:([0-9a-f]{64})", image)
    if not match or match.group(2) != image_digest(home):
        fail(f"Unable to find image '{image}' locally (this stand-in has only <name>@sha256:{image_digest(home)})", 125)
    if not command:
        fail("No command specified", 125)
    mounts, scratch, labels, env = [(IMAGE_JDK, home)], [], {}, {}
    name, workdir, remove = "standin-" + uuid.uuid4().hex[:12], None, False
    for flag, value in options:
        if flag == "--name":
            name = value
        elif flag in ("--label", "-l"):
            key, _, text = value.partition("=")
            labels[key] = text
        elif flag == "--mount":
            fields = dict(part.partition("=")[::2] for part in value.split(","))
            if fields.get("type", "bind") != "bind" or not os.path.isdir(fields.get("source", "")):
                fail(f"invalid mount config: bind source path does not exist: {fields.get('source')}", 125)
            mounts.append((fields.get("target") or fields.get("destination") or fields.get("dst"), fields["source"]))
        elif flag in ("-v", "--volume"):
            source, target = value.split(":")[:2]
            mounts.append((target, source))
        elif flag == "--tmpfs":
            folder = tempfile.mkdtemp(prefix="container-standin-tmpfs-")
            scratch.append(folder)
            mounts.append((value.split(":")[0], folder))
        elif flag in ("-w", "--workdir"):
            workdir = value
        elif flag in ("-e", "--env"):
            key, _, text = value.partition("=")
            env[key] = text
        elif flag == "--rm":
            remove = True
    mounts.sort(key=lambda mount: len(mount[0]), reverse=True)

    def mapped(text):
        for target, source in mounts:
            text = re.sub(r"(?<![^=:,])" + re.escape(target.rstrip("/")) + r"(?=$|[/:,])", lambda _: source, text)
        return text

    binds = [source for target, source in mounts if target != IMAGE_JDK and source not in scratch]
    directory = mapped(workdir) if workdir else (binds[-1] if binds else tempfile.gettempdir())
    if load(state, name) is not None:
        fail(f"Conflict. The container name \"/{name}\" is already in use", 125)
    child_env = {"PATH": f"{home}/bin:/usr/bin:/bin", "HOME": scratch[0] if scratch else tempfile.gettempdir()}
    child_env.update({key: mapped(text) for key, text in env.items()})
    libc = ctypes.CDLL(None, use_errno=True)
    # The child dies with this client, as a container dies with `docker run` when it is killed.
    process = subprocess.Popen([mapped(arg) for arg in command], cwd=directory, env=child_env, stdin=subprocess.DEVNULL,
                               preexec_fn=lambda: libc.prctl(1, signal.SIGKILL))
    record = {"id": hashlib.sha256(f"{name}:{process.pid}:{time.time()}".encode()).hexdigest(), "name": name,
              "image": image, "labels": labels, "pid": process.pid, "status": "running", "exitCode": None}
    save(state, record)

    def stop(signum, _frame):
        process.kill()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    code = process.wait()
    code = code if code >= 0 else 128 - code
    record.update(status="exited", exitCode=code)
    save(state, record)
    for folder in scratch:
        shutil.rmtree(folder, ignore_errors=True)
    if remove:
        os.remove(record_path(state, name))
    sys.exit(code)


def inspect(state, args):
    template = None
    if args[:1] in (["--format"], ["-f"]):
        template, args = args[1], args[2:]
    code, shown = 0, []
    for name in args:
        record = load(state, name)
        if record is None:
            print(f"No such container: {name}", file=sys.stderr)
            code = 1
            continue
        view = {"Id": record["id"], "Name": "/" + name, "Config": {"Image": record["image"], "Labels": record["labels"]},
                "State": {"Status": record["status"], "Running": record["status"] == "running",
                          "Pid": record["pid"] if record["status"] == "running" else 0, "ExitCode": record["exitCode"] or 0}}
        if template is None:
            shown.append(view)
            continue

        def field(found):
            value = view
            for key in found.group(1).split("."):
                value = value[key]
            return json.dumps(value) if isinstance(value, (bool, dict)) else str(value)
        print(re.sub(r"\{\{\s*\.([A-Za-z.]+)\s*\}\}", field, template))
    if template is None and shown:
        print(json.dumps(shown, indent=4))
    sys.exit(code)


def remove(state, args):
    force = any(arg in ("-f", "--force") for arg in args)
    code = 0
    for name in [arg for arg in args if not arg.startswith("-")]:
        record = load(state, name)
        if record is None:
            print(f"No such container: {name}", file=sys.stderr)
            code = 1
            continue
        if record["status"] == "running":
            if not force:
                print(f"cannot remove container \"/{name}\": container is running: stop the container before removing or force remove", file=sys.stderr)
                code = 1
                continue
            os.kill(record["pid"], signal.SIGKILL)
        os.remove(record_path(state, name))
        print(name)
    sys.exit(code)


def main(args):
    host = os.environ.get("DOCKER_HOST", "unix:///var/run/docker.sock")
    while args and args[0] in ("--host", "-H", "--config"):
        if args[0] != "--config":
            host = args[1]
        args = args[2:]
    if args[:1] == ["images"]:
        home = jdk_home()
        return print(f"local-jdk@sha256:{image_digest(home)}\t{home}")
    if args[:1] == ["container"]:
        args = args[1:]
    if not args or args[0] not in ("run", "inspect", "rm"):
        fail(f"container runtime stand-in: unsupported command {' '.join(args[:1])}")
    state = state_dir(host)
    {"run": run, "inspect": inspect, "rm": remove}[args[0]](state, args[1:])


if __name__ == "__main__":
    main(sys.argv[1:])
