package com.belridor.st12offline;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 The cached audio items by key (URL), at most capacity of them: past it the least recently used
 item is dropped and its file deleted. Used from the main thread and from the saver, loader and
 updater services' worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
   public interface DeleteListener {
      void onDelete(String fileName, String filePath, boolean didDelete);
   }

   public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

   volatile AudioCacheListener.StatusListener statusListener;
   volatile DeleteListener deleteListener;

   private final LinkedHashMap<String, CacheItem> items;

   public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
      this.deleteListener = deleteListener;
      items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
         @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if(size() <= capacity) return false;
            CacheItem item = eldest.getValue();
            File f = new File(item.path);
            boolean didDelete = !f.exists() || f.delete();
            DeleteListener listener = AudioCacheMap.this.deleteListener;
            if(listener != null) listener.onDelete(item.key, item.path, didDelete);
            return true;
         }
      };
   }

   // The item of key, created when missing.
   private CacheItem item(String key) {
      CacheItem item = items.get(key);
      if(item == null) {
         item = new CacheItem(key);
         items.put(key, item);
      }
      return item;
   }

   public final synchronized void setStatus(String key, CacheItem.Status status) {
      CacheItem item = item(key);
      if(item.status == status) return;
      item.status = status;
      AudioCacheListener.StatusListener listener = statusListener;
      if(listener != null) listener.onStatusChanged(key, status);
   }

   public final synchronized void setProgress(String key, int progress) {
      item(key).progress = progress;
   }

   public final synchronized void setProgress(String key, int progress, CacheItem.Status status) {
      item(key).progress = progress;
      setStatus(key, status);
   }

   public final synchronized void setPersisted(String key, boolean persisted) {
      item(key).persisted = persisted;
   }

   public final synchronized void setPath(String key, String path) {
      item(key).path = path;
   }

   public final synchronized boolean contains(String key) {
      return items.containsKey(key);
   }

   public final synchronized boolean isCached(String key) {
      CacheItem item = items.get(key);
      return item != null && item.persisted;
   }

   public final synchronized CacheItem getItem(String key) {
      CacheItem item = items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   public final synchronized String getFilePath(String key) {
      CacheItem item = items.get(key);
      return item != null ? item.path : "";
   }

   public final String getFileName(String key) {
      return new File(getFilePath(key)).getName();
   }

   // The music folder that downloads go to.
   public final String getDirectory() {
      return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
   }

   // A path in the directory, named after the URL, that no file and no other item has yet.
   public final synchronized String createTempPath(String key) {
      String name = URLUtil.guessFileName(key, null, null);
      int dot = name.lastIndexOf('.');
      String base = dot > 0 ? name.substring(0, dot) : name;
      String extension = dot > 0 ? name.substring(dot) : "";
      File f = new File(getDirectory(), name);
      for(int i = 1; f.exists() || hasPath(f.getAbsolutePath()); i++) f = new File(getDirectory(), base + "-" + i + extension);
      return f.getAbsolutePath();
   }

   private boolean hasPath(String path) {
      for(CacheItem item : items.values()) if(path.equals(item.path)) return true;
      return false;
   }

   // Takes in the other map's items that this one lacks, and the other's item where only that one is persisted.
   public final synchronized void mergeFrom(AudioCacheMap other) {
      for(CacheItem theirs : other.copyItems()) {
         CacheItem mine = items.get(theirs.key);
         if(mine == null || (theirs.persisted && !mine.persisted)) items.put(theirs.key, theirs);
      }
   }

   private synchronized List<CacheItem> copyItems() {
      List<CacheItem> copies = new ArrayList<>();
      for(CacheItem item : items.values()) {
         CacheItem copy = new CacheItem(item.key);
         copy.path = item.path;
         copy.status = item.status;
         copy.progress = item.progress;
         copy.persisted = item.persisted;
         copies.add(copy);
      }
      return copies;
   }

   // Writes the items to the app's private file of that name, least recently used first, as a JSON array.
   final void write(Context context, String filename) throws IOException {
      try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
         JSONArray array = new JSONArray();
         for(CacheItem item : copyItems()) {
            array.put(new JSONObject().put("key", item.key).put("path", item.path).put("status", item.status.name())
               .put("progress", item.progress).put("persisted", item.persisted));
         }
         out.write(array.toString().getBytes(StandardCharsets.UTF_8));
      }
      catch(JSONException e) { throw new IOException(e); }
   }

   // Reads into this map the items that write wrote to the app's private file of that name;
   // FileNotFoundException when there is none.
   final synchronized void read(Context context, String filename) throws IOException {
      StringBuilder text = new StringBuilder();
      try(InputStream in = context.openFileInput(filename)) {
         BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
         for(String line; (line = reader.readLine()) != null; ) text.append(line);
      }
      try {
         JSONArray array = new JSONArray(text.toString());
         for(int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = item(o.getString("key"));
            item.path = o.getString("path");
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
            item.persisted = o.getBoolean("persisted");
         }
      }
      catch(JSONException | IllegalArgumentException e) { throw new IOException(e); }
   }
}
