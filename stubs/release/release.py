#!/usr/bin/env python3
"""Stand-in for the app's release channel: downloads.pocket-agent.example and github.com.

An HTTP CONNECT proxy on 127.0.0.1 (point the JVM at it with https.proxyHost/https.proxyPort and
leave 127.0.0.1 and localhost in http.nonProxyHosts). CONNECTs to those two hosts are answered
over TLS with release-tls-cert.pem (trusted by the run, not by the app); any other host is
refused. It serves updates.json, signed RS256 with release-key.pem (openssl does the signing)
over the APK given on the command line, with its size and sha256 computed; the APK itself with an
ETag and Range; and, with --base, a pocket-copy-delta-v1 delta that rebuilds the APK from the base.
Each request is printed on a line, so a test can see what was asked for.
"""
import argparse
import base64
import hashlib
import io
import json
import os
import socket
import ssl
import subprocess
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
HOSTS = ("downloads.pocket-agent.example", "github.com")
GITHUB = "/example-owner/pocket-agent-releases/releases"
CHUNK = 1 << 18


def sha256(data):
    return hashlib.sha256(data).hexdigest()


def delta(base, target):
    """Copies the target's chunks that stand at the same offset in the base; the rest is data."""
    operations, out = [], io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as archive:
        for index, offset in enumerate(range(0, len(target), CHUNK)):
            piece = target[offset:offset + CHUNK]
            if base[offset:offset + len(piece)] == piece:
                operations.append({"copy": offset, "size": len(piece)})
            else:
                archive.writestr("data/%d" % index, piece)
                operations.append({"data": "data/%d" % index, "size": len(piece)})
        archive.writestr("manifest.json", json.dumps({
            "format": "pocket-copy-delta-v1", "baseSha256": sha256(base), "targetSha256": sha256(target),
            "targetSize": len(target), "operations": operations}))
    return out.getvalue()


class Release:
    def __init__(self, args):
        self.apk = open(args.apk, "rb").read()
        self.version, self.code, self.throttle = args.version, args.version_code, args.throttle
        self.etag = '"%s"' % sha256(self.apk)[:32]
        self.delta = delta(open(args.base, "rb").read(), self.apk) if args.base else None
        self.base_sha = sha256(open(args.base, "rb").read()) if args.base else None

    def manifest(self, host):
        if host == "github.com":
            prefix = "https://github.com%s/download/v%s/" % (GITHUB, self.version)
        else:
            prefix = "https://downloads.pocket-agent.example/pocket/%s/" % self.version
        android = {"platform": "android", "format": "apk", "architecture": "universal",
                   "version": self.version, "versionCode": self.code, "sizeBytes": len(self.apk),
                   "sha256": sha256(self.apk), "downloadUrl": prefix + "pocket-agent.apk"}
        if self.delta:
            android["deltas"] = [{"baseSha256": self.base_sha, "targetSha256": sha256(self.apk),
                                  "targetSize": len(self.apk), "sizeBytes": len(self.delta),
                                  "sha256": sha256(self.delta), "downloadUrl": prefix + "pocket-agent.delta.zip"}]
        payload = json.dumps({"platforms": {"android": android}}).encode()
        signature = subprocess.run(["openssl", "dgst", "-sha256", "-sign", os.path.join(HERE, "release-key.pem")],
                                   input=payload, capture_output=True, check=True).stdout
        return json.dumps({"algorithm": "RS256", "payload": base64.b64encode(payload).decode(),
                           "signature": base64.b64encode(signature).decode()}).encode()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    release = None
    host = ""

    def log_message(self, format, *args):
        pass

    def send(self, status, body, headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        try:
            for offset in range(0, len(body), 16384):
                self.wfile.write(body[offset:offset + 16384])
                self.wfile.flush()
                if self.release.throttle:
                    time.sleep(16384 / self.release.throttle)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def do_GET(self):
        release, path = self.release, self.path.split("?")[0]
        print("GET %s%s range=%s if-range=%s" % (self.host, path, self.headers.get("Range"),
                                                self.headers.get("If-Range")), flush=True)
        folder = "/pocket/%s/" % release.version if self.host != "github.com" else "%s/download/v%s/" % (GITHUB, release.version)
        if self.host == "github.com" and path == GITHUB + "/latest/download/updates.json":
            return self.send(302, b"", [("Location", "%s/download/v%s/updates.json" % (GITHUB, release.version))])
        if path in ("/pocket/updates.json", folder + "updates.json"):
            return self.send(200, release.manifest(self.host), [("Content-Type", "application/json")])
        if path == folder + "pocket-agent.delta.zip" and release.delta:
            return self.send(200, release.delta, [("Content-Type", "application/zip")])
        if path != folder + "pocket-agent.apk":
            return self.send(404, b"not found")
        body, wanted = release.apk, self.headers.get("Range", "")
        headers = [("ETag", release.etag), ("Accept-Ranges", "bytes"), ("Content-Type", "application/vnd.android.package-archive")]
        if wanted.startswith("bytes=") and self.headers.get("If-Range", release.etag) == release.etag:
            start = int(wanted[6:].split("-")[0])
            if start >= len(body):
                return self.send(416, b"", [("Content-Range", "bytes */%d" % len(body))])
            headers.append(("Content-Range", "bytes %d-%d/%d" % (start, len(body) - 1, len(body))))
            return self.send(206, body[start:], headers)
        self.send(200, body, headers)


def tunnel(client, context, release):
    """Answers one CONNECT: TLS for the release hosts, a refusal for anything else."""
    try:
        request = b""
        while b"\r\n\r\n" not in request:
            chunk = client.recv(4096)
            if not chunk:
                return client.close()
            request += chunk
        line = request.split(b"\r\n")[0].decode().split()
        host = line[1].rsplit(":", 1)[0] if len(line) > 1 and line[0] == "CONNECT" else ""
        if host not in HOSTS:
            print("REFUSED %s" % host, flush=True)
            client.sendall(b"HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n")
            return client.close()
        client.sendall(b"HTTP/1.1 200 Connection established\r\n\r\n")
        secure = context.wrap_socket(client, server_side=True)
        handler = type("Bound", (Handler,), {"release": release, "host": host})
        handler(secure, ("127.0.0.1", 0), None)
        secure.close()
    except (OSError, ssl.SSLError):
        client.close()


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--apk", required=True)
    parser.add_argument("--version", required=True, help="x.y.z of the APK")
    parser.add_argument("--version-code", type=int, required=True)
    parser.add_argument("--base", help="the installed APK, to offer a delta from")
    parser.add_argument("--throttle", type=int, default=0, help="bytes a second, to act as a slow link")
    args = parser.parse_args()
    release = Release(args)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "release-tls-cert.pem"), os.path.join(HERE, "release-tls-key.pem"))
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind(("127.0.0.1", args.port))
    server.listen(16)
    print("proxy on 127.0.0.1:%d" % server.getsockname()[1], flush=True)
    while True:
        client, _ = server.accept()
        threading.Thread(target=tunnel, args=(client, context, release), daemon=True).start()


if __name__ == "__main__":
    main()
