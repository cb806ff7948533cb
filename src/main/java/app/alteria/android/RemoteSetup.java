/*
 * Runs remote environment operations for a saved server profile, either by handing them to
 * HostManagement or by running scripts over SSH through SshTerminal. run picks the route; the SSH
 * route goes through execute, which checks the action, builds a shell or Python command from
 * bundled assets, and loops while the remote side asks for files to be downloaded locally and
 * pushed over. Two static maps keyed by server id are shared by all calls: one lets only one SSH
 * operation run per server, and the other holds the latest progress, which progress(serverId)
 * returns as JSON text.
 */
package app.alteria.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteSetup {
  /**
   * Per-server lock for the SSH route: run claims it with putIfAbsent and releases it in a finally
   * block.
   */
  private static final ConcurrentHashMap<String, Boolean> running = new ConcurrentHashMap<>();
  /**
   * Latest progress object per server. It is written by managementProgress, the managed-update
   * path and execute's progress callback, and removed when a managed update ends or an SSH run
   * starts.
   */
  private static final ConcurrentHashMap<String, JSONObject> progress = new ConcurrentHashMap<>();

  /**
   * Stores the server's reported progress, or a 0% placeholder label when data has no "progress"
   * object.
   */
  static void managementProgress(String serverId, JSONObject data) throws Exception {
    JSONObject value = data.optJSONObject("progress");
    // Deep-copy the server-provided object.
    progress.put(serverId, value == null ? new JSONObject().put("percent", 0)
        .put("label", "更新任务已由服务端接收") : new JSONObject(value.toString()));
  }

  static String progress(String serverId) {
    JSONObject value = progress.get(serverId);
    // Returns "{}" when nothing is recorded, for example after a managed update has finished and
    // removed its entry.
    return value == null ? "{}" : value.toString();
  }

  /**
   * Scans the bundled connector.zip for server/connector-info.json and returns its "version".
   * Returns "" when the entry is absent, when the field is missing, or when any read or parse
   * exception is swallowed.
   */
  static String connectorVersion(Context context) {
    try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("connector.zip"))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
        if (!entry.getName().equals("server/connector-info.json")) continue;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // zip.read returns -1 at the end of the current entry, so only that entry's bytes are
        // collected.
        for (int read; (read = zip.read(buffer)) != -1;) out.write(buffer, 0, read);
        return new JSONObject(out.toString("UTF-8")).optString("version");
      }
    } catch (Exception ignored) {}
    return "";
  }

  /**
   * Reads a whole asset into memory in 8 KiB chunks and lets I/O errors propagate.
   */
  private static byte[] asset(Context context, String name) throws Exception {
    try (InputStream in = context.getAssets().open(name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
      return out.toByteArray();
    }
  }

  /**
   * A deploy with "update" set and no "forceSsh" goes through host management only when it is
   * available and reports update support. A failed support check counts as unsupported and falls
   * through to the checks below.
   */
  static JSONObject run(Context context, SshTerminal terminal, String serverId, String action,
      JSONObject request) throws Exception {
    JSONObject profile = ServerProfiles.get(context, serverId);
    boolean managedUpdate = action.equals("deploy") && request.optBoolean("update")
        && !request.optBoolean("forceSsh") && HostManagement.available(profile);
    if (managedUpdate) {
      try {
        managedUpdate = HostManagement.supportsUpdates(context, profile);
      } catch (Exception ignored) {
        managedUpdate = false;
      }
    }
    if (managedUpdate) {
      progress.put(serverId, new JSONObject().put("percent", 0).put("label", "正在提交服务端更新任务"));
      try {
        // The version sent is the bundled connector's version, or "" if it can't be read; the
        // finally clears progress whether this returns or throws.
        return HostManagement.run(context, serverId, "connector-update",
            new JSONObject().put("version", connectorVersion(context)));
      } finally {
        progress.remove(serverId);
      }
    }
    // The SSH route is taken for actions host management does not require, and only for deploy or
    // when host management is unavailable; everything else is delegated at the end.
    if (!HostManagement.required(action)
        && (action.equals("deploy") || !HostManagement.available(profile))) {
      // This throw is outside the try, so the finally does not remove the lock that another call
      // still holds.
      if (running.putIfAbsent(serverId, true) != null) throw new IOException("此服务器有正在进行的环境操作");
      JSONArray logs = new JSONArray();
      // Clears progress left over from an earlier run.
      progress.remove(serverId);
      try {
        JSONArray tools = request.optJSONArray("tools");
        if (action.equals("install") && tools != null) {
          // A tool list must have 1 to 6 entries, each one of the six known names; otherwise the
          // whole call fails with "安装选项无效".
          if (tools.length() < 1 || tools.length() > 6) throw new IllegalArgumentException("安装选项无效");
          for (int index = 0; index < tools.length(); index++) {
            String tool = tools.getString(index);
            if (!Arrays.asList("python", "tmux", "cc-switch", "codex", "claude", "docker")
                .contains(tool)) throw new IllegalArgumentException("安装选项无效");
          }
          JSONArray toolResults = new JSONArray();
          // Tools install in order, and the loop stops at the first result that is not ok. A
          // thrown error is recorded with ok null (result unknown), and a result needing host
          // trust adds no toolResults entry. With ["python","tmux"] and a failed python, the
          // python result returns with one toolResults entry.
          for (int index = 0; index < tools.length(); index++) {
            JSONObject result;
            try {
              result = execute(context, terminal, serverId, action,
                  new JSONObject().put("tool", tools.getString(index)), logs);
            } catch (Exception error) {
              result = new JSONObject().put("ok", false).put("resultUnknown", true).put("error", error.getMessage());
            }
            if (!result.optBoolean("needsTrust")) {
              toolResults.put(new JSONObject().put("tool", tools.getString(index))
                  .put("ok", result.optBoolean("resultUnknown") ? JSONObject.NULL : result.optBoolean("ok")));
            }
            if (!result.optBoolean("ok")) return result.put("logs", logs).put("toolResults", toolResults);
          }
          JSONObject result;
          try {
            // After every tool succeeds, a detect run reports the new environment state; if it
            // throws, the result becomes ok false.
            result = execute(context, terminal, serverId, "detect", new JSONObject(), logs);
          } catch (Exception error) {
            result = new JSONObject().put("ok", false).put("error", error.getMessage());
          }
          return result.put("logs", logs).put("toolResults", toolResults);
        }
        JSONObject result = execute(context, terminal, serverId, action, request, logs);
        // A result asking for host trust is returned without logs.
        if (!result.optBoolean("needsTrust")) result.put("logs", logs);
        return result;
      } catch (Exception error) {
        // Every exception, including validation errors, becomes ok false with the logs gathered so
        // far.
        return new JSONObject().put("ok", false).put("error", error.getMessage()).put("logs", logs);
      } finally {
        running.remove(serverId);
      }
    }
    return HostManagement.run(context, serverId, action, request);
  }

  private static JSONObject execute(Context context, SshTerminal terminal, String serverId,
      String action, JSONObject request, JSONArray logs) throws Exception {
    // Allow-list of remote actions; any other name throws before anything runs.
    if (!Arrays.asList("detect", "performance", "install", "docker", "configure-codex", "configure-tmux",
        "github-status", "github-identity", "github-keygen", "github-apply", "github-test", "provider-add",
        "provider-get", "provider-list", "provider-update", "provider-duplicate", "provider-switch",
        "ccswitch", "pocket-providers", "deploy").contains(action)) {
      throw new IllegalArgumentException("远程操作无效");
    }
    // Mutates the caller's request in place. Its agent port defaults to 18866, and the internal
    // download fields are cleared so they are rebuilt only by the loop below.
    request.put("action", action);
    request.put("_agentPort",
        ServerProfiles.get(context, serverId).optInt("agentPort", 18866));
    request.remove("_downloads");
    request.remove("_binaryFallback");
    JSONObject target = ServerProfiles.get(context, serverId);
    boolean windows = RemoteShell.windows(target);
    // On Windows, the script accepts an existing python.exe outside WindowsApps that is 3.10 or
    // newer with venv. Otherwise it installs Python 3.12 with winget, refreshes PATH, and requires
    // one candidate to create a temporary venv with pip.
    if (windows && action.equals("install") && request.optString("tool").equals("python")) {
      String script = "$ErrorActionPreference='Stop'; $ProgressPreference='SilentlyContinue'; try {"
          + RemoteShell.refreshWindowsPath() + " $python=Get-Command python.exe -ErrorAction SilentlyContinue;"
          + " $ready=$false; if($python -and $python.Source -notlike '*WindowsApps*'){"
          + " & $python.Source -c 'import sys,venv; assert sys.version_info >= (3,10)' 2>$null;"
          + " $ready=$LASTEXITCODE -eq 0 }; if (!$ready) { $winget=Get-Command winget.exe -ErrorAction SilentlyContinue;"
          + " if(!$winget){throw 'winget required'}; $output=& $winget.Source install --id Python.Python.3.12 --exact --silent"
          + " --accept-package-agreements --accept-source-agreements --disable-interactivity 2>&1;"
          + " if($LASTEXITCODE -ne 0){throw 'Python installation failed'} };"
          + RemoteShell.refreshWindowsPath() + " $candidates=@((Get-Command python.exe -ErrorAction SilentlyContinue |"
          + " Select-Object -ExpandProperty Source)); $candidates+=@(Get-ChildItem \"$env:LOCALAPPDATA\\Programs\\Python\\Python*\\python.exe\""
          + " -ErrorAction SilentlyContinue | Select-Object -ExpandProperty FullName); $verified=$false;"
          + " foreach($candidate in $candidates){if(!$candidate -or $candidate -like '*WindowsApps*'){continue};"
          + " & $candidate -c 'import sys,tempfile,venv; assert sys.version_info >= (3,10); d=tempfile.TemporaryDirectory(); venv.EnvBuilder(with_pip=True).create(d.name); d.cleanup()' 2>$null;"
          + " if($LASTEXITCODE -eq 0){$verified=$true;break}}; if(!$verified){throw 'Python verification failed'};"
          + " @{ok=$true;message='Python 3.10+ and venv verified. Environment refreshed automatically.'} | ConvertTo-Json -Compress"
          + " } catch { @{ok=$false;error='Python installation failed. Install Python 3.10+ with venv and inspect installation logs.'} | ConvertTo-Json -Compress }";
      long started = System.nanoTime();
      // Empty stdin and a 600000 ms (10 minute) timeout.
      JSONObject result = terminal.execute(serverId, RemoteShell.powershell(script), new byte[0], 600000);
      if (!result.optBoolean("needsTrust")) {
        // The exit code is derived from ok (0 or 1), and the output is the message, or the error
        // when there is no message.
        logs.put(new JSONObject()
            .put("command", "winget install --id Python.Python.3.12 --exact --silent (if needed); verify Python >=3.10 and create temporary venv")
            .put("exitCode", result.optBoolean("ok") ? 0 : 1)
            .put("output", result.optString("message", result.optString("error")))
            .put("durationMs", (System.nanoTime() - started) / 1000000L));
      }
      return result;
    }
    if (!windows && action.equals("install") && request.optString("tool").equals("python")) {
      // Run the bundled install script and capture at most 8 KiB of its output as base64.
      String pythonScript = new String(asset(context, "remote_python.sh"), StandardCharsets.UTF_8);
      // The log file is private (mode 600) and deleted on exit. Replacing each ' with '\'' keeps
      // the script intact inside the single-quoted sh -c argument, and the reply is one JSON
      // object holding the exit code.
      String command = "pocket_log=$(mktemp) || exit 1; chmod 600 \"$pocket_log\"; "
          + "trap 'rm -f \"$pocket_log\"' EXIT; sh -c '" + pythonScript.replace("'", "'\\''")
          + "' >\"$pocket_log\" 2>&1; pocket_code=$?; "
          + "printf '{\"code\":%s,\"outputBase64\":\"' \"$pocket_code\"; "
          + "head -c 8192 \"$pocket_log\" | base64 | tr -d '\\n'; printf '\"}'";
      long started = System.nanoTime();
      // WSL targets run the script as root through executeWslRoot.
      JSONObject ssh = target.optString("remoteSystem").equals("wsl")
          ? terminal.executeWslRoot(serverId, command, 600000)
          : terminal.execute(serverId, command, new byte[0], 600000);
      // A trust request is passed back before code and outputBase64 are read, because getInt and
      // getString would throw if those fields were absent.
      if (ssh.optBoolean("needsTrust")) return ssh;
      int code = ssh.getInt("code");
      String output = new String(Base64.getDecoder().decode(ssh.getString("outputBase64")), StandardCharsets.UTF_8);
      // Redact URL credentials and key/token/password/secret values from the captured output.
      output = output
          .replaceAll("(?i)(https?://)[^/@\\s]+:[^/@\\s]+@", "$1[已隐藏]@")
          .replaceAll("(?i)((?:[\\w-]*(?:key|token|password|secret)[\\w-]*)[\\\"']?\\s*[:=]\\s*)"
              + "(?:\\\"[^\\\"\\n]*\\\"|'[^'\\n]*'|[^\\s,}]+)", "$1[已隐藏]");
      // The log's command is the full script text, not the wrapper.
      logs.put(new JSONObject().put("command", pythonScript)
          .put("exitCode", code).put("durationMs", (System.nanoTime() - started) / 1000000L)
          .put("output", output));
      // Success is exactly exit code 0.
      return new JSONObject().put("ok", code == 0)
          .put(code == 0 ? "message" : "error",
              code == 0 ? "Python 3 / venv 已验证" : "Python 安装失败，请查看执行日志");
    }
    if (action.equals("deploy")) {
      // Embed the connector bundle in the request.
      request.put("bundle", Base64.getEncoder().encodeToString(asset(context, "connector.zip")));
    }
    request.put("_progress", true);
    progress.put(serverId, new JSONObject().put("percent", 0).put("label", "正在连接 SSH 并上传安装包"));
    String program = new String(asset(context, "remote_setup.py"), StandardCharsets.UTF_8);
    // On Windows, remote_windows.py is prepended so its code runs first in the same exec.
    if (windows) program = new String(asset(context, "remote_windows.py"), StandardCharsets.UTF_8) + "\n" + program;
    // Reads {program, body} from stdin, exposes body as stdin and runs program.
    String dispatcher = "import sys,json,io; p=json.load(sys.stdin); sys.stdin=io.StringIO(json.dumps(p['body'])); exec(compile(p['program'],'remote_setup.py','exec'))";
    // Adds user-local bin directories to PATH. If python3 is missing, it prints a needsPython JSON
    // reply and exits 0, so the caller gets a structured result instead of a shell error.
    String unixDispatcher = "export PATH=\"$HOME/.local/bin:$HOME/.local/node/bin:$PATH\"; "
        + "if ! command -v python3 >/dev/null; then printf '%s\\n' "
        + "'{\"ok\":false,\"needsPython\":true,\"error\":\"缺少 Python 3，请安装缺失项\"}'; exit 0; fi; "
        + "python3 -c '" + dispatcher.replace("'", "'\\''") + "'";
    String command = windows ? RemoteShell.python(dispatcher) : unixDispatcher;
    JSONArray completedDownloads = new JSONArray();
    // Each of up to 8 rounds resends the program and request with the keys already pushed. Detect
    // and performance time out after 30 s on Linux (the default when remoteSystem is unset) or 120
    // s elsewhere; other actions time out after 600 s, and every progress update replaces the
    // stored one.
    for (int attempt = 0; attempt < 8; attempt++) {
      request.put("_downloads", completedDownloads);
      JSONObject setup = terminal.executeProgress(serverId, command,
          new JSONObject().put("program", program).put("body", request)
              .toString().getBytes(StandardCharsets.UTF_8),
          action.equals("detect") || action.equals("performance")
              ? (target.optString("remoteSystem", "linux").equals("linux") ? 30000 : 120000) : 600000, update ->
              progress.put(serverId, update));
      // Remote logs from every round are appended, so earlier rounds stay in the record.
      JSONArray remoteLogs = setup.optJSONArray("logs");
      if (remoteLogs != null) for (int index = 0; index < remoteLogs.length(); index++) {
        logs.put(remoteLogs.get(index));
      }
      if (!setup.optBoolean("needsDownload")) {
        if (completedDownloads.length() > 0) {
          // Mark that at least one resource was downloaded here and pushed over SSH.
          setup.put("localDownload", true);
        }
        return setup;
      }
      String url = setup.getString("url");
      // npm registry downloads set _binaryFallback, which is sent with the request in later
      // rounds.
      if (url.startsWith("https://registry.npmjs.org/")) request.put("_binaryFallback", true);
      JSONObject log = new JSONObject().put("command", "本机下载并通过 SSH 推送 " + url).put("exitCode", JSONObject.NULL);
      logs.put(log);
      // The size limit comes from the remote reply's "maximum".
      File bundle = SetupDownload.fetch(context, url, setup.getLong("maximum"));
      try {
        // The key is the lowercase hex SHA-256 of the URL (64 characters); masking with 255 makes
        // a byte of -1 print as "ff" rather than a sign-extended value.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder key = new StringBuilder();
        for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 255));
        JSONObject upload = terminal.uploadDownload(serverId, bundle, key.toString());
        // A failed upload is returned as is, leaving this log entry with a null exit code.
        if (!upload.optBoolean("ok")) return upload;
        completedDownloads.put(key.toString());
        log.put("exitCode", 0).put("output", "下载并推送完成");
      } finally {
        // The local copy is deleted whether the upload succeeded, failed or threw.
        bundle.delete();
      }
    }
    // Reached when the eighth round still asks for a download; run turns this into ok false with
    // the logs gathered so far.
    throw new IOException("本机下载转发未能完成，请重新检测环境");
  }
}
