#!/usr/bin/env python3
"""Stand-in for the Pocket Agent connector, the server on the agent host that the app pairs with.

Python 3 standard library only. It serves HTTPS on 127.0.0.1 with --cert/--key, or plain HTTP on
127.0.0.1 when deploy starts it on a host (reached there through the SSH tunnel). Every endpoint
but /pair needs the bearer token; /pair trades the one-time code printed at start for one.
It does real work on its own state and the host: projects are the folders under --root, files
are read and written there, sessions answer queued messages, tmux is the host's real tmux, and
host management jobs run remote_setup.py or work on a plain JSON store.
"""
import argparse
import hashlib
import json
import os
import secrets
import shutil
import subprocess
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
VERSION = json.load(open(os.path.join(HERE, "connector-info.json")))["version"]
REDIRECT = "app.alteria.android://oauth/mcp"


class Failure(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status = status
        self.detail = detail


class State:
    """Everything the connector knows, guarded by one lock; the document store is saved to --store."""

    def __init__(self, args):
        self.lock = threading.RLock()
        self.root = os.path.abspath(args.root)
        os.makedirs(self.root, exist_ok=True)
        self.code = args.code or "%06d" % secrets.randbelow(1000000)
        self.tokens = set([args.token] if args.token else [])
        self.store_path = args.store
        self.store = {}
        if self.store_path and os.path.exists(self.store_path):
            self.store = json.load(open(self.store_path))
        self.seq = 0
        self.events = []
        self.sessions = {}
        self.oauth = {}
        self.commands = {}

    def save_store(self):
        if self.store_path:
            with open(self.store_path + ".tmp", "w") as out:
                json.dump(self.store, out)
            os.replace(self.store_path + ".tmp", self.store_path)

    def event(self, session_id, kind, **fields):
        self.seq += 1
        event = dict(fields, seq=self.seq, session_id=session_id, notificationType=kind,
                     time=int(time.time() * 1000))
        self.events.append(event)
        del self.events[:-500]
        return event

    def projects(self):
        found = []
        for name in sorted(os.listdir(self.root)):
            path = os.path.join(self.root, name)
            if os.path.isdir(path) and not name.startswith("."):
                found.append({"id": hashlib.md5(name.encode()).hexdigest(), "name": name, "path": path})
        return found

    def project(self, project_id):
        for project in self.projects():
            if project["id"] == project_id:
                return project
        raise Failure(404, "项目不存在")

    def session(self, session_id):
        if session_id not in self.sessions:
            raise Failure(404, "会话不存在")
        return self.sessions[session_id]


def inside(base, relative):
    """The path of relative under base; anything that leaves base is refused."""
    target = os.path.realpath(os.path.join(base, relative.lstrip("/")))
    if target != os.path.realpath(base) and not target.startswith(os.path.realpath(base) + os.sep):
        raise Failure(400, "路径无效")
    return target


def multipart_file(headers, body):
    """The name and bytes of the multipart part named "file"."""
    kind = headers.get("Content-Type", "")
    if "boundary=" not in kind:
        raise Failure(400, "需要 multipart 上传")
    boundary = ("--" + kind.split("boundary=", 1)[1].strip('"')).encode()
    for part in body.split(boundary):
        head, _, content = part.partition(b"\r\n\r\n")
        if b'name="file"' not in head:
            continue
        name = head.split(b'filename="', 1)[1].split(b'"', 1)[0].decode("utf-8")
        if content.endswith(b"\r\n"):
            content = content[:-2]
        if not name or "/" in name or "\\" in name or name in (".", ".."):
            raise Failure(400, "文件名无效")
        return name, content
    raise Failure(400, "缺少文件")


def answer(text):
    """The reply a session gives to a message: computed from it, so a test can check it."""
    words = text.split()
    return "已完成：%s（%d 个字符，%d 个词）" % (text[::-1], len(text), len(words))


def tmux(*args):
    return subprocess.run(["tmux"] + list(args), capture_output=True, text=True, timeout=10)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    state = None

    def log_message(self, format, *args):
        pass

    def reply(self, status, value, kind="application/json", headers=()):
        data = value if isinstance(value, bytes) else json.dumps(value, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        for name, content in headers:
            self.send_header(name, content)
        self.end_headers()
        self.wfile.write(data)

    def json_body(self):
        try:
            return json.loads(self.raw or b"{}")
        except ValueError:
            raise Failure(400, "请求内容不是 JSON")

    def handle_any(self, method):
        # The whole body is read first, so the next request on a kept-alive connection starts clean.
        length = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(length) if length else b""
        url = urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        parts = [urllib.parse.unquote(p) for p in url.path.split("/") if p]
        try:
            if parts == ["pair"] and method == "POST":
                return self.pair()
            if self.headers.get("Authorization", "") not in ["Bearer " + t for t in self.state.tokens]:
                raise Failure(401, "连接认证失败")
            handler, arguments = self.route(method, parts)
            with self.state.lock:
                return handler(query, *arguments)
        except Failure as failure:
            self.reply(failure.status, {"detail": failure.detail})
        except (BrokenPipeError, ConnectionResetError):
            pass

    def route(self, method, parts):
        p = parts + [""] * 6
        table = [
            ("GET", ["system", "status"], self.status), ("GET", ["health"], self.status),
            ("GET", ["projects"], self.list_projects),
            ("POST", ["projects", "*", "rename"], self.rename_project),
            ("GET", ["projects", "*", "files"], self.list_files),
            ("GET", ["projects", "*", "files", "download"], self.download),
            ("POST", ["projects", "*", "files", "upload"], self.upload_project),
            ("POST", ["files", "upload"], self.upload_directory),
            ("GET", ["sessions"], self.list_sessions), ("POST", ["sessions"], self.create_session),
            ("GET", ["sessions", "*"], self.session_detail),
            ("POST", ["sessions", "*", "queue"], self.queue),
            ("POST", ["sessions", "*", "upload"], self.upload_session),
            ("POST", ["sessions", "*", "upload-file"], self.upload_session),
            ("POST", ["sessions", "*", "rename"], self.rename_session),
            ("POST", ["sessions", "*", "respond"], self.respond),
            ("POST", ["sessions", "*", "tmux-stop"], self.tmux_stop),
            ("POST", ["sessions", "*", "mcp-auth-state"], self.mcp_state),
            ("POST", ["sessions", "*", "mcp-authenticate"], self.mcp_authenticate),
            ("POST", ["sessions", "*", "mcp-auth-callback"], self.mcp_callback),
            ("POST", ["sessions", "*", "mcp-auth-clear"], self.mcp_clear),
            ("GET", ["activity"], self.activity), ("POST", ["activity"], self.add_event),
            ("GET", ["tmux"], self.tmux_list),
            ("GET", ["native-codex", "recent"], self.native_recent),
            ("POST", ["host", "management", "commands"], self.command_create),
            ("GET", ["host", "management", "commands"], self.command_list),
            ("GET", ["host", "management", "commands", "*"], self.command_get),
            ("DELETE", ["host", "management", "commands", "*"], self.command_cancel),
            ("POST", ["host", "management", "receipts"], self.receipts),
        ]
        for want, shape, handler in table:
            if want == method and len(shape) == len(parts) and all(
                    s == "*" or s == p[i] for i, s in enumerate(shape)):
                return handler, [p[i] for i, s in enumerate(shape) if s == "*"]
        if parts[:2] == ["host", "model-gateway"] or parts[:2] == ["host", "sharing"]:
            return self.documents, [method, "/".join(parts)]
        raise Failure(404, "接口不存在")

    # Pairing and status
    def pair(self):
        body = self.json_body()
        with self.state.lock:
            if not self.state.code or body.get("code") != self.state.code:
                raise Failure(403, "配对码无效或已使用")
            self.state.code = None
            token = secrets.token_urlsafe(24)
            self.state.tokens.add(token)
        self.reply(200, {"token": token})

    def status(self, query):
        self.reply(200, {"version": VERSION, "hostManagement": "host-management-v1",
                         "hostManagedUpdates": True, "root": self.state.root})

    # Projects and files
    def list_projects(self, query):
        self.reply(200, self.state.projects())

    def rename_project(self, query, project_id):
        project = self.state.project(project_id)
        name = self.json_body().get("name", "").strip()
        if not name or "/" in name or name.startswith("."):
            raise Failure(400, "名称无效")
        os.rename(project["path"], os.path.join(self.state.root, name))
        self.reply(200, self.state.project(hashlib.md5(name.encode()).hexdigest()))

    def list_files(self, query, project_id):
        folder = inside(self.state.project(project_id)["path"], query.get("path", ""))
        if not os.path.isdir(folder):
            raise Failure(404, "目录不存在")
        entries = []
        for name in sorted(os.listdir(folder)):
            path = os.path.join(folder, name)
            entries.append({"name": name, "type": "directory" if os.path.isdir(path) else "file",
                            "size": os.path.getsize(path)})
        self.reply(200, {"path": query.get("path", ""), "entries": entries})

    def download(self, query, project_id):
        path = inside(self.state.project(project_id)["path"], query.get("path", ""))
        if not os.path.isfile(path):
            raise Failure(404, "文件不存在")
        self.reply(200, open(path, "rb").read(), "application/octet-stream")

    def save_upload(self, folder):
        name, content = multipart_file(self.headers, self.raw)
        os.makedirs(folder, exist_ok=True)
        path = os.path.join(folder, name)
        with open(path, "wb") as out:
            out.write(content)
        return {"ok": True, "name": name, "path": path, "size": len(content)}

    def upload_project(self, query, project_id):
        self.reply(200, self.save_upload(inside(self.state.project(project_id)["path"], query.get("path", ""))))

    def upload_directory(self, query):
        directory = query.get("directory", "")
        if not directory.startswith("/") or directory != query.get("confirmed_directory"):
            raise Failure(400, "目标目录未确认")
        self.reply(200, self.save_upload(directory))

    # Sessions
    def public(self, session):
        return {k: v for k, v in session.items() if k != "messages"}

    def list_sessions(self, query):
        self.reply(200, [self.public(s) for s in self.state.sessions.values()])

    def create_session(self, query):
        body = self.json_body()
        session_id = secrets.token_hex(16)
        project = body.get("project_id") or body.get("projectId") or ""
        if project:
            self.state.project(project)
        self.state.sessions[session_id] = {
            "id": session_id, "title": body.get("title") or "新会话", "project_id": project,
            "status": "idle", "waiting": 0, "queued": 0, "start_seq": 0, "completed_seq": 0,
            "completionReady": False, "messages": [], "updated": int(time.time() * 1000)}
        self.reply(200, self.public(self.state.sessions[session_id]))

    def session_detail(self, query, session_id):
        self.reply(200, self.state.session(session_id))

    def rename_session(self, query, session_id):
        session = self.state.session(session_id)
        title = self.json_body().get("title", "").strip()
        if not title:
            raise Failure(400, "标题无效")
        session["title"] = title
        self.reply(200, self.public(session))

    def queue(self, query, session_id):
        body = self.json_body()
        text = body.get("text") or body.get("message") or body.get("content") or ""
        if not text:
            raise Failure(400, "消息为空")
        session = self.state.session(session_id)
        session["messages"].append({"role": "user", "text": text, "id": body.get("id", "")})
        session["status"] = "running"
        session["completionReady"] = False
        session["start_seq"] = self.state.event(session_id, "start")["seq"]

        def run():
            time.sleep(0.3)
            with self.state.lock:
                session["messages"].append({"role": "assistant", "text": answer(text)})
                done = self.state.event(session_id, "complete", title=session["title"])
                session.update(status="idle", completed_seq=done["seq"], completionReady=True,
                               updated=int(time.time() * 1000))
        threading.Thread(target=run, daemon=True).start()
        self.reply(200, {"queued": True, "session": self.public(session)})

    def upload_session(self, query, session_id):
        self.state.session(session_id)
        self.reply(200, self.save_upload(os.path.join(self.state.root, ".uploads", session_id)))

    def respond(self, query, session_id):
        session = self.state.session(session_id)
        reply = self.json_body().get("answer", "")
        session["waiting"] = 0
        session["messages"].append({"role": "user", "text": reply})
        self.reply(200, {"ok": True})

    def activity(self, query):
        after = int(query.get("after", "-1"))
        self.reply(200, {"cursor": self.state.seq,
                         "sessions": [self.public(s) for s in self.state.sessions.values()],
                         "events": [e for e in self.state.events if e["seq"] > after
                                    and e["notificationType"] != "start"]})

    def add_event(self, query):
        """How the stand-in lets an agent ask, approve, fail, report a stage or post to a group."""
        body = self.json_body()
        kind = body.pop("notificationType", body.pop("type", ""))
        if kind not in ("question", "approval", "failure", "stage", "group"):
            raise Failure(400, "事件类型无效")
        session_id = body.pop("session_id", "")
        session = self.state.session(session_id)
        if kind in ("question", "approval"):
            session["waiting"] = 1
        self.reply(200, self.state.event(session_id, kind, title=session["title"], **body))

    # tmux on this host
    def tmux_list(self, query):
        if not shutil.which("tmux"):
            return self.reply(200, {"available": False, "sessions": []})
        result = tmux("list-sessions", "-F", "#{session_name}\t#{session_windows}\t#{session_attached}")
        sessions = []
        for line in result.stdout.splitlines() if result.returncode == 0 else []:
            name, windows, attached = line.split("\t")
            sessions.append({"name": name, "windows": int(windows), "attached": attached != "0",
                             "session": name[len("pocket-"):] if name.startswith("pocket-") else ""})
        self.reply(200, {"available": True, "sessions": sessions})

    def tmux_stop(self, query, session_id):
        if not shutil.which("tmux"):
            raise Failure(404, "主机未安装 tmux")
        if tmux("kill-session", "-t", "=pocket-" + session_id).returncode != 0:
            raise Failure(404, "tmux 会话不存在")
        self.reply(200, {"ok": True, "stopped": "pocket-" + session_id})

    def native_recent(self, query):
        self.reply(200, {"data": []})

    # MCP OAuth
    def mcp_state(self, query, session_id):
        self.state.session(session_id)
        name = self.json_body().get("name", "")
        entry = self.state.oauth.get((session_id, name), {})
        self.reply(200, {"name": name, "authenticated": entry.get("authenticated", False),
                         "pending": "state" in entry})

    def mcp_authenticate(self, query, session_id):
        self.state.session(session_id)
        name = self.json_body().get("name", "")
        if not name:
            raise Failure(400, "缺少服务名称")
        entry = {"state": secrets.token_urlsafe(16), "attempt": secrets.token_hex(8), "authenticated": False}
        self.state.oauth[(session_id, name)] = entry
        url = "https://auth.pocket-agent.example/authorize?" + urllib.parse.urlencode(
            {"client_id": "pocket", "redirect_uri": REDIRECT, "state": entry["state"]})
        self.reply(200, {"authorization_url": url, "url": url, "state": entry["state"],
                         "attempt_id": entry["attempt"], "redirect_uri": REDIRECT})

    def mcp_callback(self, query, session_id):
        body = self.json_body()
        entry = self.state.oauth.get((session_id, body.get("name", "")))
        if not entry or entry.get("attempt") != body.get("attempt_id"):
            raise Failure(404, "授权尝试不存在")
        callback = dict(urllib.parse.parse_qsl(urllib.parse.urlsplit(body.get("callback_url", "")).query))
        if callback.get("state") != entry.get("state"):
            raise Failure(400, "授权状态不匹配")
        if not callback.get("code"):
            raise Failure(400, "授权失败：" + callback.get("error", "缺少授权码"))
        entry.pop("state")
        entry["authenticated"] = True
        self.reply(200, {"ok": True, "authenticated": True})

    def mcp_clear(self, query, session_id):
        self.state.oauth.pop((session_id, self.json_body().get("name", "")), None)
        self.reply(200, {"ok": True})

    # A plain JSON document store for the model gateway and session sharing
    def documents(self, query, method, path):
        store = self.state.store.setdefault("documents", {})
        if method == "GET":
            if path in store:
                return self.reply(200, store[path])
            children = [dict(v, id=k.rsplit("/", 1)[1]) for k, v in store.items()
                        if k.startswith(path + "/") and "/" not in k[len(path) + 1:]]
            return self.reply(200, {"items": children} if children or path.endswith("keys") else {})
        if method == "DELETE":
            if store.pop(path, None) is None:
                raise Failure(404, "配置不存在")
            self.state.save_store()
            return self.reply(200, {"ok": True})
        body = self.json_body()
        if method == "POST" and path.endswith("/keys"):
            key = secrets.token_hex(12)
            store[path + "/" + key] = body
            self.state.save_store()
            return self.reply(200, dict(body, id=key))
        store[path] = dict(store.get(path, {}), **body) if method == "POST" else body
        self.state.save_store()
        self.reply(200, store[path])

    # Host management: jobs go queued -> running -> completed with a result
    def command_create(self, query):
        body = self.json_body()
        command_id, action = body.get("id", ""), body.get("action", "")
        if not action or not command_id:
            raise Failure(400, "缺少操作")
        if command_id in self.state.commands:
            return self.reply(200, {"job": self.state.commands[command_id]})
        job = {"id": command_id, "action": action, "request": body.get("body", {}), "status": "queued",
               "created": time.time(), "updated": int(time.time()), "result": None}
        self.state.commands[command_id] = job
        threading.Thread(target=run_command, args=(self.state, job), daemon=True).start()
        self.reply(200, {"job": job})

    def command_list(self, query):
        jobs = sorted(self.state.commands.values(), key=lambda j: j["created"], reverse=True)
        if query.get("before"):
            jobs = [j for j in jobs if j["created"] < float(query["before"])]
        page = jobs[:20]
        self.reply(200, {"jobs": page, "next": page[-1]["created"] if len(jobs) > 20 else None})

    def command_get(self, query, command_id):
        if command_id not in self.state.commands:
            raise Failure(404, "任务不存在")
        self.reply(200, {"job": self.state.commands[command_id]})

    def command_cancel(self, query, command_id):
        job = self.state.commands.get(command_id)
        if not job:
            raise Failure(404, "任务不存在")
        if job["status"] == "queued":
            job.update(status="cancelled", updated=int(time.time()))
        self.reply(200, {"job": job})

    def receipts(self, query):
        ids = self.json_body().get("ids", [])
        self.reply(200, {"jobs": [self.state.commands[i] for i in ids if i in self.state.commands],
                         "missing": [i for i in ids if i not in self.state.commands]})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")


PROVIDERS = ("provider-add", "provider-get", "provider-list", "provider-update",
             "provider-duplicate", "provider-switch", "ccswitch", "pocket-providers", "configure-codex")


def manage_providers(state, action, request):
    """The provider actions, on the plain JSON store."""
    providers = state.store.setdefault("providers", {})
    if action == "provider-list":
        return {"ok": True, "providers": list(providers.values()), "current": state.store.get("current")}
    if action == "pocket-providers":
        return {"ok": True, "providers": [p for p in providers.values() if p.get("pocket")]}
    if action == "provider-add":
        provider = dict(request.get("provider", request), id=secrets.token_hex(8))
        providers[provider["id"]] = provider
        return {"ok": True, "provider": provider}
    provider = providers.get(request.get("id", ""))
    if action == "ccswitch":
        return {"ok": True, "installed": shutil.which("cc-switch") is not None,
                "current": state.store.get("current")}
    if action == "configure-codex":
        state.store["codex"] = request.get("config", request)
        return {"ok": True, "codex": state.store["codex"]}
    if provider is None:
        return {"ok": False, "error": "供应商不存在"}
    if action == "provider-get":
        return {"ok": True, "provider": provider}
    if action == "provider-update":
        provider.update({k: v for k, v in request.items() if k != "id"})
        return {"ok": True, "provider": provider}
    if action == "provider-duplicate":
        copy = dict(provider, id=secrets.token_hex(8), name=provider.get("name", "") + " 副本")
        providers[copy["id"]] = copy
        return {"ok": True, "provider": copy}
    state.store["current"] = provider["id"]
    return {"ok": True, "current": provider["id"]}


def run_command(state, job):
    time.sleep(0.2)
    with state.lock:
        if job["status"] != "queued":
            return
        job.update(status="running", updated=int(time.time()))
    action, request = job["action"], job["request"]
    try:
        if action in PROVIDERS:
            with state.lock:
                result = manage_providers(state, action, request)
                state.save_store()
        elif action == "connector-update":
            result = {"ok": True, "managedUpdate": True, "version": VERSION, "message": "连接服务已是最新版本"}
        else:
            # Setup actions run the same program the app runs over SSH.
            program = os.path.join(HERE, "remote_setup.py")
            if not os.path.exists(program):
                raise RuntimeError("主机缺少环境配置程序")
            run = subprocess.run([sys.executable, program], input=json.dumps(dict(request, action=action, _agentPort=state.port)),
                                 capture_output=True, text=True, timeout=1800)
            lines = [l for l in run.stdout.splitlines() if l.strip() and not l.startswith('{"setupProgress"')]
            result = json.loads(lines[-1]) if lines else {"ok": False, "error": run.stderr[-2000:]}
    except Exception as error:
        result = {"ok": False, "error": str(error)}
    with state.lock:
        job.update(status="completed" if result.get("ok") else "failed", result=result, updated=int(time.time()))
        if "toolResults" in result:
            job["toolResults"] = result["toolResults"]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--root", default=os.path.expanduser("~/projects"))
    parser.add_argument("--cert")
    parser.add_argument("--key")
    parser.add_argument("--token", help="a token that is already paired (deploy writes it)")
    parser.add_argument("--code", help="the one-time pairing code (random when not given)")
    parser.add_argument("--store", help="where the JSON document store is kept")
    args = parser.parse_args()
    Handler.state = State(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    Handler.state.port = server.server_address[1]
    scheme = "http"
    if args.cert:
        import ssl
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(args.cert, args.key)
        server.socket = context.wrap_socket(server.socket, server_side=True)
        scheme = "https"
    print("pairing code: %s" % Handler.state.code, flush=True)
    print("listening on %s://127.0.0.1:%d" % (scheme, server.server_address[1]), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
