/*
 * Builds command strings for remote hosts that run Windows or Linux under WSL, so each can be sent
 * as one command line. Most builders pass a PowerShell script to powershell(), which
 * Base64-encodes it so no outer shell quoting applies. Inside those scripts, quote() escapes
 * embedded values as single-quoted literals. The server profile JSON chooses the mode: wrap()
 * changes commands only for a "wsl" remoteSystem, and windows() reports the "windows" case.
 * Scripts whose result matters end with exit $LASTEXITCODE or print compact JSON for the caller to
 * parse.
 */
package app.alteria.android;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

final class RemoteShell {
  /**
   * A missing remoteSystem counts as "linux", so only an exact "windows" value returns true; "wsl"
   * returns false.
   */
  static boolean windows(JSONObject server) {
    return server.optString("remoteSystem", "linux").equals("windows");
  }

  /**
   * Makes a PowerShell single-quoted literal, where the only escape is doubling the quote: O'Neil
   * becomes 'O''Neil'.
   */
  static String quote(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  /**
   * -EncodedCommand takes Base64 of UTF-16LE bytes, so "ab" is sent as YQBiAA==. The script text
   * then never passes through another layer of quoting.
   */
  static String powershell(String script) {
    return "powershell.exe -NoLogo -NoProfile -NonInteractive -EncodedCommand " +
        Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
  }

  /**
   * Keys are read with getString, so a missing key throws JSONException before validation. The
   * session must be 32 lowercase hex digits and the thread a hyphenated UUID, and both are checked
   * before any path is read.
   */
  static String sessionCli(JSONObject value) throws Exception {
    String session = value.getString("session_id"), thread = value.getString("thread_id");
    if (!"windows-cli".equals(value.optString("kind")) || !session.matches("[a-f0-9]{32}") ||
        !thread.matches("[a-fA-F0-9]{8}(-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}"))
      throw new IllegalArgumentException("CLI 会话身份无效");
    String python = cliPath(value, "python"), launcher = cliPath(value, "launcher"), data = cliPath(value, "data");
    // Only the interpreter name is compared case-insensitively; the launcher suffix must match
    // exactly. Both are compared in the forward-slash form that cliPath returns.
    if (!python.toLowerCase(Locale.ROOT).endsWith("/python.exe") || !launcher.endsWith("/session_cli.py"))
      throw new IllegalArgumentException("CLI 启动程序无效");
    // The call operator runs the interpreter with every argument quoted, and exit $LASTEXITCODE
    // makes the PowerShell process end with the interpreter's exit code.
    return powershell("& " + quote(python) + " " + quote(launcher) + " --data " + quote(data) +
        " --session " + quote(session) + " --thread " + quote(thread) + "; exit $LASTEXITCODE");
  }

  private static String cliPath(JSONObject value, String key) throws Exception {
    // Backslashes become slashes first, so C:\Tools\python.exe is checked and returned as
    // C:/Tools/python.exe.
    String path = value.getString(key).replace('\\', '/');
    // Accepts only drive-letter absolute paths of at most 4096 characters with no control
    // characters. Any ".." segment in the middle or at the end is rejected.
    if (path.length() > 4096 || !path.matches("[A-Za-z]:/[^\\p{Cntrl}]+") ||
        path.contains("/../") || path.endsWith("/.."))
      throw new IllegalArgumentException("CLI 路径无效");
    return path;
  }

  // 从标准输入读取公钥，写入当前账户对应的 authorized_keys 并收紧文件权限。
  static String windowsKeyInstall() {
    // With ErrorActionPreference Stop, any failing cmdlet jumps to the catch, which prints
    // ok:false JSON. Members of group SID S-1-5-32-544 get the file under ProgramData and others
    // get the profile file. Each run rebuilds the ACL with inheritance blocked and inherited rules
    // dropped, granting full control only to the owner and SID S-1-5-18. The key is appended only
    // when no identical line exists, so repeated installs add nothing.
    return powershell("$ErrorActionPreference='Stop'; $ProgressPreference='SilentlyContinue'; " +
        "[Console]::OutputEncoding=[Text.UTF8Encoding]::new($false); try { " +
        "$key=[Console]::In.ReadLine(); " +
        "if (!$key -or $key -notmatch '^(ssh-|ecdsa-|sk-)[^ ]+ [A-Za-z0-9+/=]+(?: .*)?$') { throw '公钥格式无效' }; " +
        "$identity=[Security.Principal.WindowsIdentity]::GetCurrent(); " +
        "$admins=[Security.Principal.SecurityIdentifier]::new('S-1-5-32-544'); " +
        "$system=[Security.Principal.SecurityIdentifier]::new('S-1-5-18'); " +
        "$admin=$identity.Groups -contains $admins; " +
        "if ($admin) { $path=Join-Path $env:ProgramData 'ssh\\administrators_authorized_keys' } " +
        "else { $path=Join-Path $env:USERPROFILE '.ssh\\authorized_keys' }; " +
        "$directory=Split-Path -Parent $path; [IO.Directory]::CreateDirectory($directory) | Out-Null; " +
        "if (!(Test-Path -LiteralPath $path)) { [IO.File]::WriteAllText($path,'',[Text.UTF8Encoding]::new($false)) }; " +
        "$acl=[Security.AccessControl.FileSecurity]::new(); $acl.SetAccessRuleProtection($true,$false); " +
        "$owner=if ($admin) { $admins } else { $identity.User }; $acl.SetOwner($owner); " +
        "foreach ($sid in @($owner,$system)) { $acl.AddAccessRule([Security.AccessControl.FileSystemAccessRule]::new( " +
        "$sid,'FullControl','Allow')) }; Set-Acl -LiteralPath $path -AclObject $acl; " +
        "$lines=[IO.File]::ReadAllLines($path); if ($lines -notcontains $key) { " +
        "[IO.File]::AppendAllText($path,[Environment]::NewLine+$key+[Environment]::NewLine, " +
        "[Text.UTF8Encoding]::new($false)) }; @{ok=$true} | ConvertTo-Json -Compress } " +
        "catch { @{ok=$false;error='无法安装 Windows SSH 公钥，请检查密钥文件权限；管理员账户需允许写入系统 SSH 目录'} | ConvertTo-Json -Compress }");
  }

  static String wrap(JSONObject server, String command) {
    // Every remoteSystem other than "wsl", including "windows", gets the command back unchanged.
    if (!server.optString("remoteSystem", "linux").equals("wsl")) return command;
    // 以 Base64 传递命令，由 Linux 端解码后执行。
    String encoded = Base64.getEncoder().encodeToString(
        ("set +f; unset IFS; " + command).getBytes(StandardCharsets.UTF_8));
    // The outer set -f and empty IFS keep the decoded text from being split or globbed, so eval
    // receives it as one word. The encoded prefix then restores globbing and default splitting for
    // the command itself.
    String linux = "set -f; IFS=; eval $(printf %s " + encoded + " | base64 -d)";
    // --% stops PowerShell parsing for the rest of the line, so the argument uses the Windows
    // command-line quoting from argument(). The newline ends that line, so exit runs as its own
    // statement. _wslRoot adds --user root.
    String ps = "$ProgressPreference='SilentlyContinue'; & wsl.exe --% --distribution " +
        server.optString("wslDistribution", "Ubuntu") + (server.optBoolean("_wslRoot") ? " --user root" : "") +
        " --exec sh -lc " + argument(linux) + "\nexit $LASTEXITCODE";
    return powershell(ps);
  }

  /**
   * Quotes one argument by Windows command-line rules: backslashes are literal except right before
   * a quote, where they must be doubled.
   */
  static String argument(String value) {
    StringBuilder out = new StringBuilder("\"");
    int backslashes = 0;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\') backslashes++;
      else {
        // Pending backslashes are doubled only when a quote follows, and the quote then gets its
        // own escape: a\"b becomes "a\\\"b".
        for (int j = 0; j < backslashes * (c == '"' ? 2 : 1); j++) out.append('\\');
        if (c == '"') out.append('\\');
        out.append(c);
        backslashes = 0;
      }
    }
    // Trailing backslashes sit before the closing quote, so they are doubled: C:\dir\ becomes
    // "C:\dir\\".
    for (int j = 0; j < backslashes * 2; j++) out.append('\\');
    return out.append('"').toString();
  }

  static String refreshWindowsPath() {
    // The leading space and trailing semicolon let this be spliced between statements. The
    // expanded Machine and User paths are placed ahead of the process PATH.
    return " $freshPath=[Environment]::GetEnvironmentVariable('Path','Machine')+';'+" +
        "[Environment]::GetEnvironmentVariable('Path','User'); " +
        "$env:Path=[Environment]::ExpandEnvironmentVariables($freshPath)+';'+$env:Path;";
  }

  // 查找可用的 Python 解释器，并执行以 Base64 传入的脚本。
  static String python(String source) {
    // The source travels as Base64, so its quotes and newlines need no escaping; 'pocket' is the
    // filename shown in tracebacks.
    String runner = "import base64;exec(compile(base64.b64decode('" +
        Base64.getEncoder().encodeToString(source.getBytes(StandardCharsets.UTF_8)) +
        "'),'pocket','exec'))";
    // Lookup order is python.exe on PATH unless it lives under WindowsApps, then py.exe with -3,
    // then the first Python* install under LocalAppData sorted by full name descending. If none is
    // found it prints needsPython JSON and exits 0, so the caller parses that instead of a failure
    // code. PYTHONUTF8=1 turns on Python's UTF-8 mode.
    return powershell("$ErrorActionPreference='Stop'; $ProgressPreference='SilentlyContinue'; " +
        "$OutputEncoding=[Console]::OutputEncoding=[Text.UTF8Encoding]::new();" +
        refreshWindowsPath() + " $env:PYTHONUTF8='1'; " +
        // 先把常见的用户可执行目录加入 PATH。
        "$env:PATH=\"$env:USERPROFILE\\.local;$env:APPDATA\\npm;$env:PATH\"; " +
        "$python=Get-Command python.exe -ErrorAction SilentlyContinue; $pythonArgs=@(); " +
        "if (!$python -or $python.Source -like '*WindowsApps*') " +
        "{ $python=Get-Command py.exe -ErrorAction SilentlyContinue; $pythonArgs=@('-3') }; " +
        "if (!$python) { $path=Get-ChildItem \"$env:LOCALAPPDATA\\Programs\\Python\\Python*\\python.exe\" " +
        "-ErrorAction SilentlyContinue | Sort-Object FullName -Descending | Select-Object -First 1; " +
        "if($path){$python=[PSCustomObject]@{Source=$path.FullName};$pythonArgs=@()} }; if (!$python) " +
        "{ Write-Output '{\"ok\":false,\"needsPython\":true,\"error\":\"Python 3.10+ required\"}'; exit 0 }; & " +
        "$python.Source @pythonArgs -c " + quote(runner) + "; exit $LASTEXITCODE");
  }

  static String wslEntry(JSONObject server) {
    // Starts a login shell with no command in the quoted distribution name, defaulting to Ubuntu,
    // for interactive use.
    return powershell("& wsl.exe --distribution " + quote(server.optString("wslDistribution", "Ubuntu")) + " --exec sh -l");
  }
}
