"""Pocket Agent remote environment setup, run on the server with python3 over SSH exec.

stdin is the request JSON: "action", "_agentPort", "_downloads" (keys of files already pushed to
~/.cache/pocket-agent/downloads/<key>), "_binaryFallback", "_progress", "tool" (install), "bundle"
(deploy: base64 of connector.zip) and the page's fields. While it works it prints
{"setupProgress": {...}} lines, then exactly one JSON object: "ok", "message" or "error", "logs",
or {"needsDownload": true, "url": ..., "maximum": N} when this host cannot fetch a file itself.
On Windows, remote_windows.py is prepended and sets WINDOWS and its helpers.
"""
import base64
import hashlib
import io
import json
import os
import platform
import secrets
import shutil
import subprocess
import sys
import tarfile
import time
import urllib.request
import zipfile

WINDOWS = globals().get("WINDOWS", False)
request = json.load(sys.stdin)
logs = []
HOME = os.path.expanduser("~")
POCKET = os.path.join(HOME, ".pocket-agent")
DOWNLOADS = os.path.join(HOME, ".cache", "pocket-agent", "downloads")
LOCAL = os.path.join(HOME, ".local")
NODE_VERSION = "v20.18.0"
NPM_PACKAGES = {"codex": "@openai/codex", "claude": "@anthropic-ai/claude-code", "cc-switch": "cc-switch"}
TOOL_COMMANDS = {"tmux": "tmux", "docker": "docker", "codex": "codex", "claude": "claude", "cc-switch": "cc-switch",
                 "python": "python3"}


class NeedsDownload(Exception):
    def __init__(self, url, maximum):
        super().__init__(url)
        self.url, self.maximum = url, maximum


class Failure(Exception):
    pass


def progress(percent, label):
    if request.get("_progress"):
        print(json.dumps({"setupProgress": {"percent": percent, "label": label}}, ensure_ascii=False), flush=True)


def run(command, timeout=600, stdin=None, check=False):
    """Runs a shell command and records it in the logs."""
    started = time.time()
    try:
        done = subprocess.run(command, shell=True, capture_output=True, text=True, timeout=timeout, input=stdin)
        code, output = done.returncode, (done.stdout + done.stderr)[-4000:]
    except subprocess.TimeoutExpired:
        code, output = None, "超时"
    logs.append({"command": command, "exitCode": code, "output": output,
                 "durationMs": int((time.time() - started) * 1000)})
    if check and code != 0:
        raise Failure("命令失败：%s" % command)
    return code, output


def have(command):
    return shutil.which(command) is not None


def version(command, flag="--version"):
    if not have(command):
        return None
    try:
        done = subprocess.run([command, flag], capture_output=True, text=True, timeout=20)
        text = (done.stdout or done.stderr).strip()
        return text.splitlines()[0] if text else ""
    except (OSError, subprocess.TimeoutExpired):
        return ""


def tool_version(tool):
    """The version line of an installable tool; tmux takes -V instead of --version."""
    return version(TOOL_COMMANDS[tool], "-V" if tool == "tmux" else "--version")


def elevated():
    """The prefix that runs a command as root: none when root already, sudo -n otherwise."""
    return "" if WINDOWS or os.geteuid() == 0 else "sudo -n "


def package_manager():
    if WINDOWS:
        return "winget" if have("winget") else None
    for name in ("apt-get", "dnf", "yum", "apk", "pacman", "zypper", "brew"):
        if have(name):
            return name
    return None


def system_install(packages):
    manager = package_manager()
    if manager is None:
        raise Failure("未找到系统包管理器，请手动安装：%s" % " ".join(packages))
    names = " ".join(packages)
    commands = {
        "apt-get": "%sapt-get update && %sDEBIAN_FRONTEND=noninteractive apt-get install -y %s",
        "dnf": "%sdnf install -y %s", "yum": "%syum install -y %s", "apk": "%sapk add %s",
        "pacman": "%spacman -S --noconfirm %s", "zypper": "%szypper --non-interactive install %s",
        "brew": "brew install %s", "winget": "winget install --silent --accept-package-agreements %s"}
    template = commands[manager]
    prefix = elevated()
    if manager == "apt-get":
        command = template % (prefix, prefix, names)
    elif manager in ("brew", "winget"):
        command = template % names
    else:
        command = template % (prefix, names)
    code, output = run(command, timeout=1800)
    if code != 0:
        raise Failure("系统包安装失败，请查看执行日志")


def download(url, maximum):
    """A file this host fetches itself, or one the app pushed; otherwise the app is asked for it."""
    key = hashlib.sha256(url.encode()).hexdigest()
    pushed = os.path.join(DOWNLOADS, key)
    if key in request.get("_downloads", []) and os.path.isfile(pushed):
        return pushed
    os.makedirs(DOWNLOADS, mode=0o700, exist_ok=True)
    try:
        with urllib.request.urlopen(url, timeout=30) as response, open(pushed + ".partial", "wb") as out:
            total = 0
            while True:
                chunk = response.read(1 << 16)
                if not chunk:
                    break
                total += len(chunk)
                if total > maximum:
                    raise Failure("下载文件过大")
                out.write(chunk)
        os.replace(pushed + ".partial", pushed)
        logs.append({"command": "下载 " + url, "exitCode": 0, "output": "", "durationMs": 0})
        return pushed
    except Failure:
        raise
    except Exception:
        raise NeedsDownload(url, maximum)


def ensure_node():
    """Node and npm under ~/.local/node, fetched from nodejs.org (or NVM_NODEJS_ORG_MIRROR)."""
    if have("npm"):
        return
    machine = {"x86_64": "x64", "amd64": "x64", "aarch64": "arm64", "arm64": "arm64"}.get(platform.machine().lower())
    if machine is None:
        raise Failure("不支持的处理器架构：%s" % platform.machine())
    mirror = os.environ.get("NVM_NODEJS_ORG_MIRROR", "https://nodejs.org/dist").rstrip("/")
    name = "node-%s-linux-%s" % (NODE_VERSION, machine)
    archive = download("%s/%s/%s.tar.xz" % (mirror, NODE_VERSION, name), 128 * 1024 * 1024)
    progress(40, "正在解压 Node.js")
    target = os.path.join(LOCAL, "node")
    shutil.rmtree(target, ignore_errors=True)
    with tarfile.open(archive) as bundle:
        bundle.extractall(LOCAL)
    os.replace(os.path.join(LOCAL, name), target)
    os.environ["PATH"] = os.path.join(target, "bin") + os.pathsep + os.environ["PATH"]
    logs.append({"command": "安装 Node.js %s 到 %s" % (NODE_VERSION, target), "exitCode": 0, "output": "",
                 "durationMs": 0})


def install_npm(tool):
    ensure_node()
    package = NPM_PACKAGES[tool]
    progress(60, "正在安装 %s" % package)
    source = package
    if request.get("_binaryFallback") or run("npm ping", timeout=60)[0] != 0:
        # The registry is out of reach: the package tarball comes through the app.
        code, output = run("npm view %s dist.tarball" % package, timeout=60)
        url = output.strip().splitlines()[-1] if code == 0 and output.strip() else \
            "https://registry.npmjs.org/%s/-/%s-latest.tgz" % (package, package.split("/")[-1])
        source = download(url, 256 * 1024 * 1024)
    code, output = run("npm install -g --prefix %s %s" % (LOCAL, source), timeout=1800)
    if code != 0:
        raise Failure("%s 安装失败，请查看执行日志" % package)


def detect():
    progress(20, "正在检测系统")
    release = {}
    if os.path.exists("/etc/os-release"):
        for line in open("/etc/os-release"):
            if "=" in line:
                key, value = line.rstrip().split("=", 1)
                release[key] = value.strip('"')
    tools = {tool: tool_version(tool) for tool in TOOL_COMMANDS}
    tools.update({name: version(name) for name in ("git", "node", "npm")})
    info = os.path.join(POCKET, "connector", "server", "connector-info.json")
    connector = {"installed": os.path.exists(info), "version": json.load(open(info))["version"] if os.path.exists(info) else None,
                 "running": False, "port": request.get("_agentPort")}
    try:
        with urllib.request.urlopen("http://127.0.0.1:%s/health" % request.get("_agentPort"), timeout=3):
            connector["running"] = True
    except urllib.error.HTTPError:
        connector["running"] = True
    except Exception:
        pass
    progress(90, "检测完成")
    return {"ok": True, "message": "环境检测完成",
            "system": {"os": platform.system(), "release": platform.release(), "machine": platform.machine(),
                       "distribution": release.get("PRETTY_NAME", ""), "home": HOME},
            "python": {"version": platform.python_version(), "venv": _has_venv()},
            "tools": tools, "packageManager": package_manager(), "connector": connector}


def _has_venv():
    try:
        import venv  # noqa: F401
        return True
    except ImportError:
        return False


def performance():
    memory = {}
    if os.path.exists("/proc/meminfo"):
        for line in open("/proc/meminfo"):
            name, value = line.split(":", 1)
            if name in ("MemTotal", "MemAvailable"):
                memory[name] = int(value.split()[0]) * 1024
    disk = shutil.disk_usage(HOME)
    load = os.getloadavg() if hasattr(os, "getloadavg") else (0, 0, 0)
    return {"ok": True, "message": "性能数据已读取", "cpu": {"count": os.cpu_count(), "load": list(load)},
            "memory": {"total": memory.get("MemTotal"), "available": memory.get("MemAvailable")},
            "disk": {"total": disk.total, "free": disk.free}}


def install():
    if "tool" not in request and isinstance(request.get("tools"), list):
        # Through host management the whole list comes at once; the first failure stops the rest.
        results = []
        for tool in request["tools"]:
            request["tool"] = tool
            try:
                done = install()
            except Failure as failure:
                done = {"ok": False, "error": str(failure)}
            results.append({"tool": tool, "ok": done["ok"]})
            if not done["ok"]:
                return dict(done, toolResults=results)
        return {"ok": True, "message": "安装完成", "toolResults": results}
    tool = request.get("tool", "")
    if tool not in TOOL_COMMANDS:
        raise Failure("安装选项无效")
    if have(TOOL_COMMANDS[tool]):
        return {"ok": True, "message": "%s 已安装：%s" % (tool, tool_version(tool))}
    progress(10, "正在安装 %s" % tool)
    if tool in NPM_PACKAGES:
        install_npm(tool)
    elif tool == "docker":
        system_install(["docker.io"] if package_manager() == "apt-get" else ["docker"])
    else:
        system_install([tool])
    if not have(TOOL_COMMANDS[tool]) and not os.path.exists(os.path.join(LOCAL, "bin", TOOL_COMMANDS[tool])):
        raise Failure("%s 安装后仍不可用" % tool)
    return {"ok": True, "message": "%s 安装完成" % tool}


def docker():
    if not have("docker"):
        return {"ok": True, "installed": False, "running": False, "message": "未安装 Docker"}
    code, output = run("docker info --format '{{.ServerVersion}}'", timeout=30)
    return {"ok": True, "installed": True, "version": version("docker"), "running": code == 0,
            "message": "Docker 守护进程运行中" if code == 0 else "Docker 守护进程未运行"}


TMUX_BLOCK = "# pocket-agent begin\nset -g mouse on\nset -g history-limit 50000\nset -g default-terminal \"tmux-256color\"\n# pocket-agent end\n"


def configure_tmux():
    path = os.path.join(HOME, ".tmux.conf")
    text = open(path).read() if os.path.exists(path) else ""
    if "# pocket-agent begin" in text:
        start, end = text.index("# pocket-agent begin"), text.index("# pocket-agent end") + len("# pocket-agent end\n")
        text = text[:start] + text[end:]
    with open(path, "w") as out:
        out.write(text + ("" if not text or text.endswith("\n") else "\n") + TMUX_BLOCK)
    if have("tmux"):
        run("tmux source-file %s 2>/dev/null || true" % path, timeout=20)
    return {"ok": True, "message": "tmux 配置已写入 %s" % path}


GITHUB_KEY = os.path.join(HOME, ".ssh", "pocket_github")


def git_config(name):
    code, output = run("git config --global %s" % name, timeout=20) if have("git") else (1, "")
    return output.strip() if code == 0 else ""


def github_status():
    public = GITHUB_KEY + ".pub"
    config = os.path.join(HOME, ".ssh", "config")
    return {"ok": True, "git": version("git"), "name": git_config("user.name"), "email": git_config("user.email"),
            "key": open(public).read().strip() if os.path.exists(public) else None,
            "applied": os.path.exists(config) and "# pocket-github" in open(config).read()}


def github_identity():
    name, email = request.get("name", "").strip(), request.get("email", "").strip()
    if not name or "@" not in email or "\n" in name + email:
        raise Failure("请填写 Git 用户名和邮箱")
    if not have("git"):
        raise Failure("未安装 git")
    run("git config --global user.name %s" % shell_quote(name), check=True)
    run("git config --global user.email %s" % shell_quote(email), check=True)
    return {"ok": True, "message": "Git 身份已设置", "name": name, "email": email}


def shell_quote(value):
    return "'" + value.replace("'", "'\\''") + "'"


def github_keygen():
    if not os.path.exists(GITHUB_KEY):
        os.makedirs(os.path.dirname(GITHUB_KEY), mode=0o700, exist_ok=True)
        if not have("ssh-keygen"):
            raise Failure("未安装 ssh-keygen")
        run("ssh-keygen -q -t ed25519 -N '' -C pocket-agent -f %s" % shell_quote(GITHUB_KEY), check=True)
    return {"ok": True, "message": "GitHub 密钥已就绪，请把公钥添加到 GitHub", "key": open(GITHUB_KEY + ".pub").read().strip()}


def github_apply():
    if not os.path.exists(GITHUB_KEY):
        raise Failure("请先生成 GitHub 密钥")
    config = os.path.join(HOME, ".ssh", "config")
    text = open(config).read() if os.path.exists(config) else ""
    if "# pocket-github" not in text:
        with open(config, "a") as out:
            out.write("\n# pocket-github\nHost github.com\n  IdentityFile %s\n  IdentitiesOnly yes\n" % GITHUB_KEY)
        os.chmod(config, 0o600)
    return {"ok": True, "message": "已为 github.com 使用 Pocket 密钥"}


def github_test():
    code, output = run("ssh -T -o BatchMode=yes -o StrictHostKeyChecking=accept-new -o ConnectTimeout=15 git@github.com",
                       timeout=60)
    ok = "successfully authenticated" in output
    return {"ok": ok, ("message" if ok else "error"): "GitHub 认证成功" if ok else "GitHub 认证失败，请确认公钥已添加"}


def deploy():
    port = int(request.get("_agentPort") or 18866)
    progress(10, "正在解压连接服务")
    target = os.path.join(POCKET, "connector")
    stop_connector()
    shutil.rmtree(target, ignore_errors=True)
    os.makedirs(target, exist_ok=True)
    with zipfile.ZipFile(io.BytesIO(base64.b64decode(request["bundle"]))) as bundle:
        for name in bundle.namelist():
            if name.startswith("/") or ".." in name.split("/"):
                raise Failure("安装包条目无效")
        bundle.extractall(target)
    token = secrets.token_urlsafe(32)
    token_file = os.path.join(POCKET, "token")
    with open(os.open(token_file, os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600), "w") as out:
        out.write(token)
    projects = os.path.join(HOME, "projects")
    os.makedirs(projects, exist_ok=True)
    progress(50, "正在启动连接服务")
    log = open(os.path.join(POCKET, "connector.log"), "ab")
    process = subprocess.Popen([sys.executable, os.path.join(target, "server", "connector.py"), "--port", str(port),
                                "--root", projects, "--token=" + token, "--store", os.path.join(POCKET, "store.json")],
                               stdin=subprocess.DEVNULL, stdout=log, stderr=log, start_new_session=True)
    with open(os.path.join(POCKET, "connector.pid"), "w") as out:
        out.write(str(process.pid))
    logs.append({"command": "启动连接服务 127.0.0.1:%d" % port, "exitCode": None, "output": "", "durationMs": 0})
    deadline = time.time() + 30
    while time.time() < deadline:
        try:
            call = urllib.request.Request("http://127.0.0.1:%d/system/status" % port, headers={"Authorization": "Bearer " + token})
            with urllib.request.urlopen(call, timeout=3) as response:
                status = json.load(response)
            logs[-1]["exitCode"] = 0
            progress(100, "连接服务已启动")
            return {"ok": True, "message": "连接服务已部署", "token": token, "port": port, "home": HOME,
                    "projectRoot": projects, "version": status.get("version")}
        except Exception:
            if process.poll() is not None:
                break
            time.sleep(0.3)
    logs[-1]["exitCode"] = 1
    raise Failure("连接服务未能启动，请查看 %s" % os.path.join(POCKET, "connector.log"))


def stop_connector():
    pid_file = os.path.join(POCKET, "connector.pid")
    if os.path.exists(pid_file):
        try:
            os.kill(int(open(pid_file).read()), 15)
        except (OSError, ValueError):
            pass
        os.remove(pid_file)


ACTIONS = {"detect": detect, "performance": performance, "install": install, "docker": docker,
           "configure-tmux": configure_tmux, "github-status": github_status, "github-identity": github_identity,
           "github-keygen": github_keygen, "github-apply": github_apply, "github-test": github_test, "deploy": deploy}


def main():
    action = request.get("action", "")
    try:
        if action not in ACTIONS:
            raise Failure("远程操作无效：%s" % action)
        result = ACTIONS[action]()
    except NeedsDownload as needed:
        result = {"ok": False, "needsDownload": True, "url": needed.url, "maximum": needed.maximum}
    except Failure as failure:
        result = {"ok": False, "error": str(failure)}
    except Exception as error:
        result = {"ok": False, "error": "%s: %s" % (type(error).__name__, error)}
    result["logs"] = logs
    print(json.dumps(result, ensure_ascii=False), flush=True)


main()
