/*
 * Manages saved SSH key pairs, stored as a JSON array under "sshKeys" through `Secrets`. The
 * single entry point is static synchronized, so each load-modify-save sequence holds the class
 * lock. Generate and import add a key, rename changes its name, and delete refuses while a server
 * profile's `keyId` still points at the key. Install and use bind a key to a profile after a trial
 * key login. Each call writes the array back and returns it without private keys or passphrases,
 * together with the profile list.
 */
package app.alteria.android;

import android.content.Context;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SshKeys {
    private static JSONArray load(Context context) throws Exception {
        return new JSONArray(Secrets.get(context, "sshKeys", "[]"));
    }

    /**
     * Linear search by id; an unknown id throws, which stops rename, delete, install and use.
     */
    private static JSONObject find(JSONArray keys, String id) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            if (key.getString("id").equals(id)) return key;
        }
        throw new IOException("密钥不存在");
    }

    private static String name(JSONObject request) throws IOException {
        String name = request.optString("name").trim();
        // `(?s)` lets `.` span newlines, so a control character anywhere in the trimmed name is
        // caught. Length is counted in UTF-16 units.
        if (name.isEmpty() || name.length() > 80 || name.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IOException("请输入密钥名称（最多 80 字）");
        }
        return name;
    }

    static synchronized JSONObject run(Context context, SshTerminal terminal,
            String action, JSONObject request) throws Exception {
        JSONArray keys = load(context);
        String id = request.optString("id");
        if (action.equals("generate") || action.equals("import")) {
            String publicKey;
            String fingerprint;
            String keyType;
            String keyName = name(request);
            String privateKey = request.optString("privateKey");
            String passphrase = request.optString("passphrase");
            // The size caps are applied before any parsing.
            if (privateKey.length() > 256 * 1024 || passphrase.length() > 4096) {
                throw new IOException("密钥内容过大");
            }
            KeyPair pair = null;
            try {
                JSch jsch = new JSch();
                if (action.equals("generate")) {
                    // Generates a new 3072-bit RSA key, whose private part is written encrypted
                    // only when a passphrase was given.
                    pair = KeyPair.genKeyPair(jsch, KeyPair.RSA, 3072);
                    ByteArrayOutputStream privateOutput = new ByteArrayOutputStream();
                    pair.writePrivateKey(privateOutput, passphrase.isEmpty() ? null
                            : passphrase.getBytes(StandardCharsets.UTF_8));
                    privateKey = privateOutput.toString("UTF-8");
                } else {
                    if (privateKey.isEmpty()) throw new IOException("请选择或粘贴私钥文件");
                    pair = KeyPair.load(jsch, privateKey.getBytes(StandardCharsets.UTF_8), null);
                    // Decryption is checked only for encrypted keys; the passphrase is stored
                    // alongside the key either way.
                    if (pair.isEncrypted() && !pair.decrypt(passphrase)) {
                        throw new IOException("私钥口令错误");
                    }
                }
                byte[] blob = pair.getPublicKeyBlob();
                if (blob == null) throw new IOException("无法读取密钥公钥");
                // Generated and imported keys both get a fresh UUID, which is also embedded in the
                // public key's comment.
                id = UUID.randomUUID().toString();
                ByteArrayOutputStream publicOutput = new ByteArrayOutputStream();
                pair.writePublicKey(publicOutput, "pocket-agent-" + id);
                publicKey = publicOutput.toString("UTF-8").trim();
                // SHA-256 of the public key blob in unpadded Base64, in the OpenSSH "SHA256:"
                // fingerprint format.
                fingerprint = "SHA256:" + Base64.getEncoder().withoutPadding()
                        .encodeToString(MessageDigest.getInstance("SHA-256").digest(blob));
                keyType = pair.getKeyTypeString();
            } finally {
                if (pair != null) pair.dispose();
            }
            keys.put(new JSONObject().put("id", id).put("name", keyName)
                    .put("privateKey", privateKey).put("passphrase", passphrase)
                    .put("publicKey", publicKey).put("fingerprint", fingerprint)
                    .put("type", keyType).put("created", System.currentTimeMillis()));
        } else if (action.equals("rename")) {
            find(keys, id).put("name", name(request));
        } else if (action.equals("delete")) {
            // Called only so that an unknown id throws before anything is removed.
            find(keys, id);
            JSONArray profiles = ServerProfiles.list(context).getJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                if (id.equals(profiles.getJSONObject(i).optString("keyId"))) {
                    throw new IOException("密钥仍被服务器使用，请先更换该服务器的认证方式");
                }
            }
            JSONArray kept = new JSONArray();
            for (int i = 0; i < keys.length(); i++) {
                if (!id.equals(keys.getJSONObject(i).getString("id"))) kept.put(keys.getJSONObject(i));
            }
            keys = kept;
        } else if (action.equals("install") || action.equals("use")) {
            JSONObject key = find(keys, id);
            String profileId = request.getString("profileId");
            JSONObject profile = ServerProfiles.get(context, profileId);
            if (action.equals("install")) {
                String password = request.optString("password");
                if (password.isEmpty()) throw new IOException("请重新输入服务器登录密码");
                // Works on a copy, so `profile` keeps its own auth fields for the key login that
                // follows.
                JSONObject passwordProfile = new JSONObject(profile.toString())
                        .put("auth", "password").put("password", password);
                if (terminal.installPublicKey(passwordProfile, key.getString("publicKey"))
                        .optBoolean("needsTrust")) {
                    throw new IOException("请先连接 SSH 并确认服务器指纹");
                }
            }
            // `setKey` is reached only after this key login returns, so a profile is switched only
            // to a key that got through this call.
            SshTerminal.trustedTransport(new JSONObject(profile.toString())
                    .put("auth", "key").put("privateKey", key.getString("privateKey"))
                    .put("passphrase", key.optString("passphrase"))).disconnect();
            ServerProfiles.setKey(context, profileId, key);
        } else if (!action.equals("list")) throw new IOException("密钥操作无效");

        // Saved even for `list`, which rewrites the unchanged array.
        Secrets.set(context, "sshKeys", keys.toString());
        JSONArray visible = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            JSONObject key = keys.getJSONObject(i);
            JSONObject copy = new JSONObject();
            // Only these six fields are copied, which keeps `privateKey` and `passphrase` out of
            // the response.
            for (String field : new String[]{"id", "name", "publicKey", "fingerprint", "type", "created"}) {
                copy.put(field, key.get(field));
            }
            visible.put(copy);
        }
        // `createdId` is the new UUID after generate or import, and otherwise the request's `id`
        // (empty if none was sent).
        return new JSONObject().put("keys", visible).put("profiles", ServerProfiles.list(context))
                .put("createdId", id);
    }
}
