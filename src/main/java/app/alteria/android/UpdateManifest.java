/*
 * Checks a signed update manifest and extracts its Android release entry. verify parses an
 * envelope holding a base64 JSON payload signed with RSA over SHA-256, and it returns only the
 * decoded payload, so callers read fields solely from the signed bytes. android takes that
 * payload, selects the Android APK entry if it is newer, and validates it before returning a copy.
 */
package app.alteria.android;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

final class UpdateManifest {
    /**
     * publicKey is a DER-encoded X.509 SubjectPublicKeyInfo. The size caps apply before any key or
     * signature work. The signature is checked over the decoded payload bytes, not over the
     * envelope text.
     */
    static JSONObject verify(byte[] data, byte[] publicKey) throws Exception {
        if (data.length > 1024 * 1024 || publicKey.length > 8192) throw new IOException("更新清单过大");
        var document = new JSONObject(new String(data, StandardCharsets.UTF_8));
        if (!"RS256".equals(document.optString("algorithm"))) throw new IOException("不支持的更新签名");
        var payload = Base64.getDecoder().decode(document.getString("payload"));
        var signature = Base64.getDecoder().decode(document.getString("signature"));
        if (payload.length > 512 * 1024 || signature.length > 1024) throw new IOException("更新签名大小无效");
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKey));
        var verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("更新清单签名不匹配，请稍后重试");
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * Returns null when the offered versionCode is not greater than current; for example, 42
     * against a current of 42 yields null. Otherwise it checks size, digest, version format and
     * download URL.
     */
    static JSONObject android(JSONObject signed, long current) throws Exception {
        var android = signed.getJSONObject("platforms").getJSONObject("android");
        if (!"android".equals(android.getString("platform")) || !"apk".equals(android.getString("format"))
                || !"universal".equals(android.getString("architecture"))) throw new IOException("更新平台不匹配");
        if (UpdatePackage.integer(android, "versionCode", 1, Integer.MAX_VALUE) <= current) return null;
        UpdatePackage.integer(android, "sizeBytes", 1, UpdatePackage.MAX_PACKAGE);
        UpdatePackage.hash(android, "sha256");
        if (!android.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+"))
            throw new IOException("更新版本无效");
        // Applies the download's own source rules in first-request mode, so the URL must carry no
        // query string.
        if (!UpdateDownload.RELEASES.allowed(new URL(android.getString("downloadUrl")), false))
            throw new IOException("更新下载来源无效");
        return new JSONObject(android.toString());
    }
}
