/*
 * Tests the checks the update job relies on by calling the static helpers directly.
 * UpdateManifest.verify checks an RSA-signed JSON envelope and its size, and
 * UpdateManifest.android picks the android entry and checks each field. UpdateDownload checks URLs
 * against an allow-list, accepts only strong tags and checks the fetch arguments before any
 * network use. UpdatePackage bounds numbers and stream lengths, then rebuilds a target from an
 * installed file and a delta zip of copy and data steps. Every refusal is expected as an
 * IOException with an exact message, matched by refused.
 */
package app.alteria.android;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The rules the update job rests on: manifest signature and platform, download policy, delta bounds. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * Has the shape of a lowercase SHA-256 hex string; it serves where only the format counts and
     * as a hash that matches no real file.
     */
    private static final String SHA = "a".repeat(64);

    private static byte[] envelope(KeyPair keys, String algorithm, byte[] payload) throws Exception {
        // Always signs with SHA256withRSA, whatever the algorithm label says, so the "HS256" case
        // carries a valid RSA signature and can only be refused for its label.
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        return new JSONObject().put("algorithm", algorithm).put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a release that passes every check; each bad case below changes a single field of it.
     */
    private static JSONObject android() throws Exception {
        return new JSONObject().put("platform", "android").put("format", "apk").put("architecture", "universal")
                .put("versionCode", 5).put("sizeBytes", 100).put("sha256", SHA).put("version", "1.2.3")
                .put("downloadUrl", "https://downloads.pocket-agent.example/pocket/a.apk");
    }

    private static void refused(String message, ThrowingRunnable call) throws Exception {
        // Passes only when the call throws an IOException with exactly this message; if nothing is
        // thrown, fail's AssertionError is not an IOException, so it escapes and fails the test.
        try { call.run(); fail(message); } catch (IOException expected) { assertEquals(message, expected.getMessage()); }
    }

    /**
     * Lets the lambdas passed to refused throw checked exceptions.
     */
    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void manifestsNeedTheSignatureAndAnAndroidRelease() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The second key pair signs the payload for the mismatch case, which is still checked
        // against the first pair's public key.
        KeyPair keys = generator.generateKeyPair(), other = generator.generateKeyPair();
        byte[] payload = new JSONObject().put("platforms", new JSONObject().put("android", android())).toString().getBytes(StandardCharsets.UTF_8);
        byte[] key = keys.getPublic().getEncoded();
        assertEquals("1.2.3", UpdateManifest.verify(envelope(keys, "RS256", payload), key)
                .getJSONObject("platforms").getJSONObject("android").getString("version"));
        refused("更新清单签名不匹配，请稍后重试", () -> UpdateManifest.verify(envelope(other, "RS256", payload), key));
        refused("不支持的更新签名", () -> UpdateManifest.verify(envelope(keys, "HS256", payload), key));
        // A buffer one byte over 1 MiB is refused as too large, whatever it contains.
        refused("更新清单过大", () -> UpdateManifest.verify(new byte[1024 * 1024 + 1], key));

        JSONObject signed = new JSONObject().put("platforms", new JSONObject().put("android", android()));
        // android(release, installedCode) returns the entry when its versionCode 5 is above 4 and
        // returns null at 5, so an equal code is not offered.
        assertEquals(100, UpdateManifest.android(signed, 4).getLong("sizeBytes"));
        assertNull(UpdateManifest.android(signed, 5));
        // Each entry breaks one rule: the architecture, a two-part version, a size given as a
        // string, an uppercase hash, and a download host that is not allowed; messages lists the
        // expected errors in the same order.
        JSONObject[] bad = {android().put("architecture", "arm64"), android().put("version", "1.2"),
                android().put("sizeBytes", "100"), android().put("sha256", SHA.toUpperCase()),
                android().put("downloadUrl", "https://objects.githubusercontent.com/a.apk")};
        String[] messages = {"更新平台不匹配", "更新版本无效", "更新大小无效", "更新校验值无效", "更新下载来源无效"};
        for (int i = 0; i < bad.length; i++) {
            JSONObject release = new JSONObject().put("platforms", new JSONObject().put("android", bad[i]));
            // An installed code of 1 keeps the version from deciding, so only the field checks can
            // refuse.
            refused(messages[i], () -> UpdateManifest.android(release, 1));
        }
    }

    @Test public void releaseHostsPathsAndResumeTags() throws Exception {
        String[] allowed = {"https://downloads.pocket-agent.example/pocket/updates.json",
                "https://github.com/example-owner/pocket-agent-releases/releases/download/v1/a.apk",
                "https://github.com/example-owner/pocket-agent-releases/releases/latest/download/updates.json"};
        // Accepted are HTTPS on the release host under /pocket/ and the GitHub release paths of
        // one repository.
        for (String url : allowed) assertTrue(url, UpdateDownload.RELEASES.allowed(new URL(url), false));
        // Refused, in order: plain HTTP, an explicit port, user info, a query, another path,
        // another repository, and the object-storage host while the flag is false.
        String[] refused = {"http://downloads.pocket-agent.example/pocket/a", "https://downloads.pocket-agent.example:8443/pocket/a",
                "https://user@downloads.pocket-agent.example/pocket/a", "https://downloads.pocket-agent.example/pocket/a?x=1",
                "https://downloads.pocket-agent.example/other/a", "https://github.com/someone/else/releases/download/a",
                "https://objects.githubusercontent.com/a?sig=1"};
        for (String url : refused) assertFalse(url, UpdateDownload.RELEASES.allowed(new URL(url), false));
        // With the second argument true, the object-storage URL and its query are accepted.
        assertTrue(UpdateDownload.RELEASES.allowed(new URL("https://objects.githubusercontent.com/a?sig=1"), true));
        // Only a plain quoted tag counts as strong; a weak W/ tag, a tag with a newline and null
        // are all refused.
        assertTrue(UpdateDownload.strongTag("\"abc\""));
        assertFalse(UpdateDownload.strongTag("W/\"abc\""));
        assertFalse(UpdateDownload.strongTag("\"a\nb\""));
        assertFalse(UpdateDownload.strongTag(null));
        File target = File.createTempFile("update", ".apk");
        // A size of 0 and a host that is not allowed are both refused before anything is fetched.
        refused("更新下载参数无效", () -> UpdateDownload.fetch(allowed[0], target, 0, SHA, UpdateDownload.RELEASES, (a, b) -> {}));
        refused("更新下载来源无效", () -> UpdateDownload.fetch("https://example.org/a", target, 1, SHA, UpdateDownload.RELEASES, (a, b) -> {}));
        Files.write(target.toPath(), new byte[] {1});
        // An existing target whose hash differs from the expected one is refused.
        refused("更新文件已存在但校验不匹配", () -> UpdateDownload.fetch(allowed[0], target, 1, SHA, UpdateDownload.RELEASES, (a, b) -> {}));
    }

    /**
     * Writes a zip with a manifest.json entry and, when data is given, a data/1 entry that data
     * steps can name.
     */
    private static File delta(JSONObject manifest, byte[] data) throws Exception {
        File file = File.createTempFile("delta", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            if (data != null) { zip.putNextEntry(new ZipEntry("data/1")); zip.write(data); }
        }
        return file;
    }

    @Test public void deltasStayWithinTheirBounds() throws Exception {
        // integer reads a whole number within min..max: 7 fits 1..10, 11 is over the maximum, and
        // 1.5 is not whole.
        assertEquals(7, UpdatePackage.integer(new JSONObject().put("n", 7), "n", 1, 10));
        refused("更新大小超出限制", () -> UpdatePackage.integer(new JSONObject().put("n", 11), "n", 1, 10));
        refused("更新大小无效", () -> UpdatePackage.integer(new JSONObject().put("n", 1.5), "n", 1, 10));
        // bounded reads at most the limit: 11 bytes against a limit of 10 are refused, and exactly
        // 10 bytes come back whole.
        refused("更新清单过大", () -> UpdatePackage.bounded(new ByteArrayInputStream(new byte[11]), 10));
        assertEquals(10, UpdatePackage.bounded(new ByteArrayInputStream(new byte[10]), 10).length);

        File installed = File.createTempFile("installed", ".apk");
        Files.write(installed.toPath(), "BASE-CONTENT".getBytes(StandardCharsets.UTF_8));
        byte[] target = "BASE-NEW".getBytes(StandardCharsets.UTF_8);
        String base = UpdatePackage.sha256(installed);
        File targetFile = File.createTempFile("target", ".apk");
        Files.write(targetFile.toPath(), target);
        // Copying 5 bytes from offset 0 of "BASE-CONTENT" gives "BASE-", and data/1 adds "NEW",
        // which makes the 8-byte "BASE-NEW" that targetSize and targetSha256 describe.
        JSONObject manifest = new JSONObject().put("format", "pocket-copy-delta-v1").put("baseSha256", base)
                .put("targetSha256", UpdatePackage.sha256(targetFile)).put("targetSize", target.length)
                .put("operations", new JSONArray().put(new JSONObject().put("copy", 0).put("size", 5))
                        .put(new JSONObject().put("data", "data/1").put("size", 3)));
        File good = delta(manifest, "NEW".getBytes(StandardCharsets.UTF_8));
        // The remote entry is the manifest plus the hash of the zip itself.
        JSONObject remote = new JSONObject(manifest.toString()).put("sha256", UpdatePackage.sha256(good));
        // The nanoTime name keeps the output from already existing, and the second apply to the
        // same file is refused as occupied.
        File output = new File(installed.getParentFile(), "rebuilt-" + System.nanoTime() + ".apk");
        UpdatePackage.apply(installed, good, output, remote, (done, total) -> {});
        assertArrayEquals(target, Files.readAllBytes(output.toPath()));
        refused("更新输出位置已被占用", () -> UpdatePackage.apply(installed, good, output, remote, (done, total) -> {}));

        // A copy of 5 bytes from offset 10 needs base bytes 10..14, but the base has only 12
        // bytes, so it reads out of range.
        File far = delta(new JSONObject(manifest.toString()).put("operations", new JSONArray()
                .put(new JSONObject().put("copy", 10).put("size", 5)).put(new JSONObject().put("data", "data/1").put("size", 3))),
                "NEW".getBytes(StandardCharsets.UTF_8));
        refused("增量读取越界", () -> UpdatePackage.apply(installed, far, new File(output.getPath() + ".2"),
                new JSONObject(remote.toString()).put("sha256", UpdatePackage.sha256(far)), (done, total) -> {}));
        // A zip hash that differs from the remote sha256 is refused, and so is a baseSha256 that
        // does not match the installed file.
        refused("增量包校验失败", () -> UpdatePackage.apply(installed, good, new File(output.getPath() + ".3"),
                new JSONObject(remote.toString()).put("sha256", SHA), (done, total) -> {}));
        refused("当前安装包不匹配，将使用完整更新", () -> UpdatePackage.apply(installed, good, new File(output.getPath() + ".4"),
                new JSONObject(remote.toString()).put("baseSha256", SHA), (done, total) -> {}));
    }
}
