/*
 * Keeps the content URIs from one incoming share, tagged with a random batch id, and uploads them
 * on request. receive() checks and stores them; pending() reports id, count and busy as JSON.
 * save/restore carry the set across a Bundle, and detach/restoreTransfer move it to another
 * instance and back. upload() sets busy and copies the list under the lock, then stages and sends
 * each file outside the lock, so other calls don't wait on network work. It drops each URI once it
 * has been sent. Every other instance method locks the whole object.
 */
package app.alteria.android;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SharedFiles {
  /**
   * index is 1-based and count is the size of the whole batch, so the second of three files
   * reports 2 and 3.
   */
  interface Progress { void update(String fileName, int index, int count, long sent, long total); }
  private final ArrayList<Uri> files = new ArrayList<>();
  /**
   * Stays empty until the first receive() or restore(); callers must pass the matching id to
   * detach, dismiss or upload.
   */
  private String batch = "";
  /**
   * True only while upload() runs; detach, receive, dismiss and restoreTransfer all refuse or do
   * nothing while it is set.
   */
  private boolean busy;

  /**
   * Moves the URIs into a fresh idle instance with the same batch id and empties this one. A stale
   * id, an empty set or a running upload throws.
   */
  synchronized SharedFiles detach(String id) throws IOException {
    if (busy || !batch.equals(id) || files.isEmpty()) throw new IOException("分享文件已失效");
    SharedFiles copy = new SharedFiles();
    copy.files.addAll(files);
    copy.batch = batch;
    files.clear();
    return copy;
  }

  /**
   * Takes a detached set back only when this instance is idle and empty; otherwise pending is
   * dropped.
   */
  synchronized void restoreTransfer(SharedFiles pending) {
    if (files.isEmpty() && !busy) {
      files.addAll(pending.files);
      batch = pending.batch;
    }
  }

  /**
   * Needs at least one stored URI, since files.get(0) fails on an empty list; later URIs become
   * extra items.
   */
  synchronized ClipData grants() {
    ClipData clip = new ClipData("upload", new String[]{"application/octet-stream"}, new ClipData.Item(files.get(0)));
    for (int i = 1; i < files.size(); i++) clip.addItem(new ClipData.Item(files.get(i)));
    return clip;
  }

  /**
   * Adds "largest", the biggest SIZE the provider reports; failed queries and null sizes count as
   * 0.
   */
  synchronized String pending(Context context) {
    try {
      JSONObject value = new JSONObject(pending());
      long largest = 0;
      for (Uri uri : files) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
          if (c != null && c.moveToFirst() && !c.isNull(0)) largest = Math.max(largest, c.getLong(0));
        } catch (Exception ignored) {}
      }
      return value.put("largest", largest).toString();
    } catch (JSONException ignored) { return pending(); }
  }

  synchronized void save(Bundle bundle) {
    // Copies the list so the Bundle doesn't share the live one.
    bundle.putParcelableArrayList("sharedFiles", new ArrayList<>(files));
    bundle.putString("sharedBatch", batch);
  }

  synchronized void restore(Bundle bundle) {
    // Adds to the current list instead of replacing it; batch falls back to "" when the key is
    // missing.
    ArrayList<Uri> value = bundle.getParcelableArrayList("sharedFiles");
    if (value != null) files.addAll(value);
    batch = bundle.getString("sharedBatch", "");
  }

  static boolean isShare(Intent intent) {
    return Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
  }

  synchronized void receive(Intent intent) throws Exception {
    if (busy || !files.isEmpty()) throw new IOException("请先处理当前分享的文件");
    ArrayList<Uri> selected = new ArrayList<Uri>();
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Uri> value = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (value != null) selected.addAll(value);
    } else {
      Uri value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (value != null) selected.add(value);
    }
    // ClipData is read only when EXTRA_STREAM gave nothing, and more than 10 items are refused
    // before copying.
    if (selected.isEmpty() && intent.getClipData() != null) {
      ClipData value = intent.getClipData();
      if (value.getItemCount() > 10) throw new IOException("本次最多分享 10 个文件");
      for (int i = 0; i < value.getItemCount(); i++) selected.add(value.getItemAt(i).getUri());
    }
    // Also catches SEND_MULTIPLE lists, e.g. 11 URIs, which skip the ClipData cap.
    if (selected.isEmpty() || selected.size() > 10) throw new IOException("请选择 1–10 个文件进行分享");
    for (Uri uri : selected) {
      // One null item or a non-content scheme rejects the whole share.
      if (uri == null || !"content".equals(uri.getScheme())) throw new IOException("仅支持可读取的内容文件");
    }
    // files is empty here, so this only collapses duplicates within this share.
    for (Uri uri : selected) if (!files.contains(uri)) files.add(uri);
    // A fresh id on each share means ids held from an earlier share no longer match.
    batch = UUID.randomUUID().toString();
  }

  synchronized String pending() {
    try { return new JSONObject().put("id", batch).put("count", files.size()).put("busy", busy).toString(); }
    catch (JSONException ignored) { return "{}"; }
  }

  /**
   * Ignored during an upload or for another batch id.
   */
  synchronized void dismiss(String id) { if (!busy && batch.equals(id)) files.clear(); }

  JSONObject upload(Context context, String batchId, JSONObject profile, String path, Progress progress) throws Exception {
    return upload(context, batchId, profile, path, progress, null);
  }

  JSONObject upload(Context context, String batchId, JSONObject profile, String path, Progress progress, Api.UploadControl control) throws Exception {
    List<Uri> selected;
    synchronized (this) {
      if (busy || !batch.equals(batchId) || files.isEmpty()) throw new IOException("分享文件已失效");
      busy = true;
      selected = new ArrayList<>(files);
    }
    JSONArray uploaded = new JSONArray(); JSONArray errors = new JSONArray();
    try {
      // Cancellation is checked before each file; files not reached stay pending.
      for (int index = 0; index < selected.size() && (control == null || !control.cancelled); index++) {
        // Falls back to "file" when the provider gives no display name.
        Uri uri = selected.get(index); String name = "file";
        try {
          try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
          }
          if (name.isEmpty() || name.length() > 180 || name.equals(".") || name.equals("..") ||
              name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0) {
            throw new IOException("文件名无效");
          }
          for (int i = 0; i < name.length(); i++) if (Character.isISOControl(name.charAt(i))) throw new IOException("文件名无效");
          File spool = Api.stageUpload(context, uri, Api.FILE_UPLOAD_LIMIT, control);
          int current = index + 1;
          try {
            String type = context.getContentResolver().getType(uri);
            // Small images on an upload-file endpoint go to the sibling image upload endpoint instead.
            boolean image = path.endsWith("/upload-file") && spool.length() <= Api.IMAGE_UPLOAD_LIMIT &&
                Arrays.asList("image/png", "image/jpeg", "image/webp").contains(type);
            // Example: "/api/upload-file" becomes "/api/upload".
            String target = image ? path.substring(0, path.length() - "upload-file".length()) + "upload" : path;
            String finalName = name;
            Api.UploadProgress transfer = (sent, total) -> progress.update(finalName, current, selected.size(), sent, total);
            JSONObject response = new JSONObject(Api.uploadPinnedAt(context, profile, target, name, spool, transfer, control));
            uploaded.put(response.put("displayName", name).put("size", spool.length()).put("kind", image ? "image" : "file"));
          } finally { spool.delete(); }
          if (control != null) control.submitted = false;
          synchronized (this) {
            // Only URIs that were sent are removed, so failed files stay under the same batch for
            // a retry.
            files.remove(uri);
          }
        } catch (Exception error) { if (control == null || !control.cancelled) errors.put(name + ": " + error.getMessage()); }
      }
      return new JSONObject().put("items", uploaded).put("errors", errors);
    } finally { synchronized (this) { busy = false; } }
  }
}
