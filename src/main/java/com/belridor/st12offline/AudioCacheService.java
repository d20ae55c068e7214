/*
 * Keeps one in-memory audio cache map current, registered by file name in a static registry that
 * other components reach through putCache and findCache. Saving, loading, downloading and
 * out-of-band updates are handed to separate services by intent, and their results return as local
 * broadcasts that four inner receivers, registered in onCreate and unregistered in onDestroy, turn
 * into cache state changes and outgoing AudioCache broadcasts. Each queued download raises a
 * foreground notification and a pending counter; the receivers lower the counter for pending keys,
 * and when it reaches zero the cache is saved if changed and the service leaves the foreground.
 * Change and save timestamps decide whether a save is needed, and every item status change is
 * stamped, rebroadcast and forwarded to an optional external listener.
 */
package com.belridor.st12offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 Background service to handle audio cache persistence and audio downloads
 */
public class AudioCacheService extends Service implements AudioCacheListener {
   /**
    * Capacity argument passed to every AudioCacheMap this service constructs, and returned by
    * getDefaultCacheSize for callers that build maps of the same size.
    */
   private static final int DefaultCacheSize = 1024;
   /**
    * The same id names the notification channel created in onCreate on Android 8 and later and the
    * channel the shared notification builder posts to.
    */
   static final String CHANNEL_ID = "audio_cache";

   /**
    * Static, so one registry is shared by every instance and by other classes through putCache and
    * findCache; it is created lazily by the first putCache. ConcurrentHashMap rejects null values,
    * which is why putCache removes an entry instead of storing null.
    */
   private static Map<String, AudioCacheMap> cacheRegistry;
   /**
    * Keys of downloads queued here or reported as downloading; the set is replaced by null
    * whenever it empties, so every reader checks for null first.
    */
   private Set<String> pendingKeys;

   /**
    * Name under which currentCache is registered; set by selectCache and sent with each download
    * so results can be matched back to this cache.
    */
   String currentFile = "";
   /**
    * Name of the save currently running; startCacheSave refuses a second save of the same name,
    * and the saver receiver clears it when a matching SAVED, CANCELLED or ERROR arrives. onCreate
    * sets it to an empty string.
    */
   private String savingFileName;
   /**
    * Name of the load currently running; loadCache skips a repeat request for it and the loader
    * receiver clears it when that load ends.
    */
   private String loadingFileName;
   /**
    * File to load once the running save ends; the saver receiver passes it to loadCache and
    * empties it, and loadCache also empties it when it starts that same file.
    */
   private String queuedFileName = "";

   /**
    * Receives every status change after the STATUS_CHANGE broadcast is sent; null means no one is
    * told beyond the broadcast.
    */
   private AudioCacheListener.StatusListener externalListener;

   /**
    * Wall-clock milliseconds of the last recorded change; hasUnsavedChanges compares it with
    * lastSaveTime, and both start at zero so a fresh service has nothing to save.
    */
   private long lastChangeTime;
   private long lastSaveTime;
   /**
    * Stamped when a save starts. SAVED copies it to lastSaveTime.
    */
   private long saveStartTime;

   private NotificationManager notificationManager; // Manager for audio download notifications
   private NotificationCompat.Builder notificationBuilder;
   /**
    * Raised in showForegroundNotification and lowered by the receivers for pending keys, clamped
    * back to zero when it drops to zero or below.
    */
   private int pendingDownloadCount; // Number of pending downloads

   /**
    * Each receiver field is null while unregistered; onCreate registers only the null ones and
    * onDestroy unregisters and nulls them again.
    */
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private AudioCacheUpdaterReceiver updaterReceiver;

   /**
    * Assigned in onCreate; every broadcast helper sends through it, so none of them may run before
    * onCreate.
    */
   LocalBroadcastManager broadcastManager;

   // Listener for a cache file to be physically deleted
   private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
      @Override public final void onDelete(String fileName, String filePath, boolean didDelete) {
         if(didDelete)broadcastDeleted(fileName, filePath); // Broadcast that a cached file was deleted
         else broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
      }
   };

   /**
    * Built at construction without a status listener, because statusChangeListener is declared
    * below and is still null while this initializer runs; onCreate attaches it. onDestroy sets
    * this to null, so the public accessors check for null.
    */
   AudioCacheMap currentCache = new AudioCacheMap(DefaultCacheSize, deleteListener);

   // Listener for cache item status changes
   private AudioCacheListener.StatusListener statusChangeListener = new AudioCacheListener.StatusListener() {
      @Override public final void onStatusChanged(String fileName, CacheItem.Status status) {
         // Stamping here makes hasUnsavedChanges true after any status change, which later drives
         // saveIfChanged when the pending download count reaches zero.
         lastChangeTime = System.currentTimeMillis();

         // Broadcast the status change.
         Intent intent = new Intent();
         intent.setAction("com.belridor.st12offline.AudioCache.broadcast.STATUS_CHANGE");
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The enum constant name is sent so a receiver can rebuild the value with
         // CacheItem.Status.valueOf, as the SET_ITEM action does in onStartCommand.
         intent.putExtra("com.belridor.st12offline.extra.STATUS", status.name());
         intent.putExtra("com.belridor.st12offline.extra.FILE", fileName);
         broadcastManager.sendBroadcast(intent);

         // Call external listener
         if(externalListener != null) externalListener.onStatusChanged(fileName, status);
      }
   };

   static int getDefaultCacheSize() { return DefaultCacheSize; }

   /**
    * Counts one more pending download and promotes the service to the foreground; every call uses
    * the same notification id, so later progress updates and repeat calls replace one notification
    * instead of adding more.
    */
   private void showForegroundNotification(Notification notification) {
      // Issue the notification
      ++pendingDownloadCount;
      startForeground(R.id.audio_download_notification, notification);
   }

   /**
    * Null or empty names are ignored; a null cache unregisters the name. For example putCache("a",
    * m) stores m under "a" and putCache("a", null) removes it.
    */
   public static void putCache(String filename, AudioCacheMap cache) {
      if(filename != null && filename.length() > 0) {
         if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
         if (cacheRegistry != null) {
            if (cache != null) cacheRegistry.put(filename, cache);
            else cacheRegistry.remove(filename);
         }
      }
   }

   /**
    * Records a boolean flag in the private "AudioCacheService" preferences under "notfound_" plus
    * the name, so "x.cache" gives key "notfound_x.cache"; apply writes to disk asynchronously.
    * Null or empty names write nothing.
    */
   private static void markNotFound(Context context, String file) {
      if(file != null && file.length() > 0) {
         // Persist that the file can't be found on-device
         SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
         if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
               editor.putBoolean("notfound_" + file, true);
               editor.apply(); // Do save
            }
         }
      }
   }

   // Start the cache saver service for the given file and cache.
   private void startCacheSave(String filename, AudioCacheMap cacheMap) {
      // A request for the name already being saved is dropped; a different name starts another
      // save and replaces savingFileName, so the receiver then only honours results for the newer
      // name.
      if(filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
         Intent saveService = new Intent(this, AudioCacheSaver.class);
         // The intent carries only the file name, so the map is placed in the shared registry
         // under that name before the saver starts.
         putCache(filename, cacheMap);

         saveService.putExtra("com.belridor.st12offline.extra.FILENAME", filename);
         savingFileName = filename;
         // Stamped before the saver starts; on SAVED it becomes lastSaveTime. If a save starts at
         // 1000 and a status change lands at 1005, lastSaveTime becomes 1000 and the cache still
         // counts as unsaved.
         saveStartTime = System.currentTimeMillis();
         // ContextCompat calls startForegroundService on Android 8 and later and plain
         // startService on earlier versions.
         ContextCompat.startForegroundService(this, saveService);
      }
   }

   /**
    * Returns null for a null or empty name, before the registry exists, or when nothing is
    * registered under the name.
    */
   public static AudioCacheMap findCache(String filename) {
      return filename != null && filename.length() > 0 && cacheRegistry != null? cacheRegistry.get(filename) : null;
   }

   /**
    * Saves under currentFile; when currentFile is empty startCacheSave does nothing.
    */
   private void saveIfChanged() {
      if(hasUnsavedChanges()) {
         saveCache(currentFile);
      }
   }

   private void broadcastAlreadyInCache(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.belridor.st12offline.AudioCache.broadcast.ALREADY_IN_CACHE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belridor.st12offline.extra.FROM_URI", key);
      intent.putExtra("com.belridor.st12offline.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Strictly greater, so a change stamped in the same millisecond as the recorded save time
    * counts as saved.
    */
   private boolean hasUnsavedChanges() {
      return lastChangeTime > lastSaveTime;
   }

   /**
    * Built once and reused for every download notification; setContentText and setProgress change
    * this shared builder, so values set for one build carry into the next unless overwritten.
    */
   private NotificationCompat.Builder getNotificationBuilder() {
      if(notificationBuilder == null) {
         notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            // Set the icon for the status bar
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("") // Text for the accessibility service
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
      }
      return notificationBuilder;
   }

   /**
    * Dropping the set when it empties lets isPending treat null and empty the same way.
    */
   private void removePendingKey(String key) {
      if(pendingKeys != null) {
         pendingKeys.remove(key);
         if(pendingKeys.isEmpty()) pendingKeys = null;
      }
   }

   /**
    * Adding a key already present leaves the set unchanged.
    */
   private void addPendingKey(String key) {
      if(pendingKeys == null) pendingKeys = new ArraySet<>();
      pendingKeys.add(key);
   }

   /**
    * Saves the current map under the given name, which need not equal currentFile.
    */
   final void saveCache(String filename) {
      startCacheSave(filename, currentCache);
   }

   /**
    * These setters and the accessors below delegate to currentCache and do nothing, or return
    * false, empty or CacheItem.empty(), once onDestroy has nulled it.
    */
   public final void setProgress(String urlHash, int progress) {
      if(currentCache != null) currentCache.setProgress(urlHash, progress);
   }

   public final void setProgress(String urlHash, int progress, CacheItem.Status status) {
      if(currentCache != null) currentCache.setProgress(urlHash, progress, status);
   }

   public final void setStatus(String urlHash, CacheItem.Status status) {
      if(currentCache != null) currentCache.setStatus(urlHash, status);
   }

   /**
    * Uses the same FROM_URI and TO_PATH extras as the ALREADY_IN_CACHE and DELETED broadcasts.
    */
   final void broadcastDownloaded(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.belridor.st12offline.AudioCache.broadcast.DOWNLOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belridor.st12offline.extra.FROM_URI", key);
      intent.putExtra("com.belridor.st12offline.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(intent);
   }

   // Make the cache registered for filename the current one, optionally merging the previous current cache into it.
   final void selectCache(String filename, boolean merge) {
      // An unregistered name gets a fresh empty map registered under it and a load requested; when
      // the loader later reports LOADED for the current file, the receiver calls selectCache
      // again, which then finds a registered map and merges the current one into it.
      AudioCacheMap cache = findCache(filename);
      if(cache == null) {
         currentCache = new AudioCacheMap(DefaultCacheSize, deleteListener);
         currentCache.statusListener = statusChangeListener;
         putCache(filename, currentCache);
         loadCache(filename);
      }
      else {
         // A map taken from the registry gets this service's listeners so its status changes and
         // deletions are reported here.
         cache.deleteListener = deleteListener;
         cache.statusListener = statusChangeListener;
         // Merge from previous currentCache
         if(merge && currentCache != null && cache != currentCache) {
            cache.mergeFrom(currentCache);
         }
         currentCache = cache;
      }
      // Updated last, so currentFile names the map that is now current.
      currentFile = filename;
   }

   /**
    * Returns true when the key is already pending, already present on disk, or newly queued;
    * returns false for an empty key, a null cache, or no network. For example, with overwrite
    * false and the file present, only READY is set and ALREADY_IN_CACHE is sent.
    */
   public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
      if(isPending(key)) return true; // Already queued, don't queue again.
      // The foreground notification and pendingDownloadCount are raised only for a download that is
      // queued below.
      if(currentCache != null && key != null && key.length() > 0) {
         // A key marked cached whose file is missing from disk falls through and is downloaded
         // again.
         if(!overwrite && currentCache.isCached(key)) {
            String path = currentCache.getFilePath(key);
            File f = new File(path);
            if(f.exists()) {
               currentCache.setStatus(key, CacheItem.Status.READY); // In-memory status
               broadcastAlreadyInCache(key, path);
               return true;
            }
         }

         // Without a connection nothing is queued and the item status is left as it was.
         if(NetworkChecker.isConnected()) {
            // Show notification in the status bar
            showForegroundNotification(getNotificationBuilder().setContentText("").build()); // Build a status bar notification
            // Setting QUEUED goes through statusChangeListener, which stamps lastChangeTime and
            // broadcasts STATUS_CHANGE.
            currentCache.setStatus(key, CacheItem.Status.QUEUED);

            // Make sure the music directory exists.
            File d = new File(currentCache.getDirectory());
            // The result of mkdirs is not checked; an existing directory is not an error.
            d.mkdirs();

            // The temporary path is created and stored before the downloader starts, so the
            // TO_PATH read back from the cache below is that temporary path.
            String tmpPath = currentCache.createTempPath(key);

            // Tell the cache where to put the file before it is downloaded, cache directory must exist.
            currentCache.setPath(key, tmpPath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.belridor.st12offline.extra.FROM_URI", key);
            intent.putExtra("com.belridor.st12offline.extra.TO_PATH", currentCache.getFilePath(key));
            intent.putExtra("com.belridor.st12offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.belridor.st12offline.extra.AUTOPLAY", autoplay);
            // Sent so the downloader's broadcasts carry the cache name, letting
            // FileDownloaderReceiver tell results for the current cache from those for a cache
            // selected earlier.
            intent.putExtra("com.belridor.st12offline.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.belridor.st12offline.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) intent.putExtra("com.belridor.st12offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader always receives false here; the overwrite argument only decides
            // whether the on-disk check above is skipped.
            intent.putExtra("com.belridor.st12offline.extra.OVERWRITE", false);
            // Lists text/html as unacceptable for the downloader, alongside the audio accept
            // header.
            ArrayList<String> mt = new ArrayList<>();
            mt.add("text/html");
            intent.putStringArrayListExtra("com.belridor.st12offline.extra.UNACCEPTABLE_MIME_TYPES", mt);
            startService(intent);
            // Recorded after the downloader starts; until a receiver removes it, isPending makes
            // later requests for this key return true at once.
            addPendingKey(key);
            return true; // Download queued
         }
      }
      return false;
   }

   /**
    * Empty string when no cache is current.
    */
   public final String getCacheDirectory() {
      if(currentCache != null) return currentCache.getDirectory();
      return "";
   }

   // Load persisted cache from file and merge with in-memory cache
   // Does nothing if filename matches the name currently loading.
   // Updates in-memory cache with loaded state when loading is complete.
   final void loadCache(String filename) {
      // A repeat request for the name already loading is dropped; loadingFileName is cleared only
      // by the loader receiver.
      if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
         Intent loaderService = new Intent(this, AudioCacheLoader.class);
         loaderService.putExtra("com.belridor.st12offline.extra.FILENAME", filename);
         loadingFileName = filename;
         startService(loaderService);

         // Clear queuedFileName if filename is the queued file
         if(filename.equals(queuedFileName)) queuedFileName = "";
      }
   }

   /**
    * Shared by deleteListener and by the result callback in delete.
    */
   final void broadcastDeleted(String key, String path) {
      Intent intent = new Intent();
      intent.setAction("com.belridor.st12offline.AudioCache.broadcast.DELETED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belridor.st12offline.extra.FROM_URI", key);
      intent.putExtra("com.belridor.st12offline.extra.TO_PATH", path);
      broadcastManager.sendBroadcast(intent);
   }

   public final void setPersisted(String key, boolean persisted) {
      if(currentCache != null)currentCache.setPersisted(key, persisted);
   }

   /**
    * Sends ERROR with an empty FILE extra and no message.
    */
   final void broadcastError() {
      Intent intent = new Intent();
      intent.setAction("com.belridor.st12offline.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belridor.st12offline.extra.FILE", "");
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Sends ERROR with both the file and a message, unlike broadcastError.
    */
   final void broadcastErrorMessage(String file, String errorMessage) {
      Intent intent = new Intent();
      intent.setAction("com.belridor.st12offline.AudioCache.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belridor.st12offline.extra.ERROR_MESSAGE", errorMessage);
      intent.putExtra("com.belridor.st12offline.extra.FILE", file);
      broadcastManager.sendBroadcast(intent);
   }

   // True if the key is in the set of pendingKeys.
   final boolean isPending(String key) {
      return pendingKeys != null && key != null && pendingKeys.contains(key);
   }

   /**
    * Queues without overwrite or autoplay, so a file already on disk is reported as
    * ALREADY_IN_CACHE instead of downloaded again.
    */
   public final boolean queueDownload(String key) {
      return download(key, false, false, null);
   }

   /**
    * Requires a connection even though the work is a local file delete. Returns true whenever the
    * key is cached, before the asynchronous delete finishes and whether or not a file existed;
    * returns false otherwise.
    */
   public final boolean delete(final String urlHash) {
      if(currentCache != null && urlHash != null && urlHash.length() > 0 && NetworkChecker.isConnected()) {
         if(currentCache.isCached(urlHash)) {
            final String path = currentCache.getFilePath(urlHash);
            if(path != null && path.length() > 0) {
               File f = new File(path);
               if(f.exists()) {
                  // The result arrives later through the listener; only then are the persisted
                  // flag and status updated and DELETED or ERROR broadcast.
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                           @Override public final void onResult(boolean didDelete) {
                              if(didDelete) {
                                 // Cleared before the status change so the STATUS_CHANGE broadcast
                                 // fires with the item already marked unpersisted.
                                 currentCache.setPersisted(urlHash, false);
                                 currentCache.setStatus(urlHash, CacheItem.Status.READY);      // Set in-memory status to ready
                                 broadcastDeleted(urlHash, path);                               // Broadcast success
                              }
                              else broadcastErrorMessage(urlHash, getString(R.string.unable_to_delete_file, path));
                           }
                        });
                  deleteTask.execute(path);
               }
               else {
                  // When the file is already gone, only in-memory state is updated and no DELETED
                  // broadcast is sent.
                  currentCache.setPersisted(urlHash, false);
                  currentCache.setStatus(urlHash, CacheItem.Status.READY);      // Set in-memory status to ready
               }
            }
            return true;
         }
      }
      return false;
   }

   /**
    * Returns CacheItem.empty() instead of null when no cache is current.
    */
   public final CacheItem getItem(String urlHash) {
      if(currentCache != null)return currentCache.getItem(urlHash);
      return CacheItem.empty();
   }

   public final boolean contains(String urlHash) {
      if(currentCache != null)return currentCache.contains(urlHash);
      return false;
   }

   public final boolean isCached(String urlHash) {
      if(currentCache != null)return currentCache.isCached(urlHash);
      return false;
   }

   public final String getFilePath(String urlHash) {
      if(currentCache != null)return currentCache.getFilePath(urlHash);
      return "";
   }

   public final String getFileName(String urlHash) {
      if(currentCache != null)return currentCache.getFileName(urlHash);
      return "";
   }

   /**
    * Announces a completed load, or a merge, under the loaded file name.
    */
   final void broadcastLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.belridor.st12offline.AudioCache.broadcast.LOADED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belridor.st12offline.extra.FILENAME", filename);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Used for cancelled saves and cancelled loads alike, carrying the file name in FILENAME.
    */
   final void broadcastCancelled(String file) {
      Intent intent = new Intent();
      intent.setAction("com.belridor.st12offline.AudioCache.broadcast.CANCELLED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.belridor.st12offline.extra.FILENAME", file);
      broadcastManager.sendBroadcast(intent);
   }

   /**
    * Each bind returns a new binder wrapping this service instance.
    */
   @Override public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioCacheService>(this);
   }

   @Override public void onCreate() {
      super.onCreate();
      // Must be assigned before the receivers below are registered and before any helper sends a
      // broadcast.
      broadcastManager = LocalBroadcastManager.getInstance(this); // Get the shared broadcast manager
      // Assigned here, before any call this class makes to NetworkChecker.isConnected.
      NetworkChecker.context = getApplicationContext();

      // Get the notification manager:
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // Create a notification channel for Android 8
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Low importance, hidden on the lock screen, without badge, lights or vibration.
         final int importance = NotificationManager.IMPORTANCE_LOW;
         NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), importance);
         notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
         notificationChannel.setShowBadge(false);
         notificationChannel.enableLights(false);
         notificationChannel.enableVibration(false);
         notificationManager.createNotificationChannel(notificationChannel);
      }

      // Start with an empty cache
      if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
         currentCache = new AudioCacheMap(DefaultCacheSize, deleteListener);
      }
      // Attached here because statusChangeListener was still null when the field initializer built
      // the map.
      currentCache.statusListener = statusChangeListener;

      // Set up broadcast channel listeners:
      if(downloaderReceiver == null) {
         // The null checks keep each receiver from being registered twice if onCreate runs again
         // on an instance whose receivers are still set.
         final IntentFilter fileDownloaderFilter = new IntentFilter("com.belridor.st12offline.FileDownloader.broadcast.DOWNLOADED");
         fileDownloaderFilter.addAction("com.belridor.st12offline.FileDownloader.broadcast.DOWNLOADING");
         fileDownloaderFilter.addAction("com.belridor.st12offline.FileDownloader.broadcast.PROGRESS");
         fileDownloaderFilter.addAction("com.belridor.st12offline.FileDownloader.broadcast.CANCELLED");
         fileDownloaderFilter.addAction("com.belridor.st12offline.FileDownloader.broadcast.ERROR");
         fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if(downloaderReceiver != null) {
            broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
         }
      }

      if(saverReceiver == null) {
         final IntentFilter cacheSaverFilter = new IntentFilter("com.belridor.st12offline.AudioCacheSaver.broadcast.SAVED");
         cacheSaverFilter.addAction("com.belridor.st12offline.AudioCacheSaver.broadcast.CANCELLED");
         cacheSaverFilter.addAction("com.belridor.st12offline.AudioCacheSaver.broadcast.ERROR");
         cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if(saverReceiver != null) {
            broadcastManager.registerReceiver(saverReceiver, cacheSaverFilter);
            // Reset when the saver receiver is registered so no earlier save name blocks a new
            // save.
            savingFileName = "";
         }
      }

      if(loaderReceiver == null) {
         final IntentFilter cacheLoaderFilter = new IntentFilter("com.belridor.st12offline.AudioCacheLoader.broadcast.LOADED");
         cacheLoaderFilter.addAction("com.belridor.st12offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
         cacheLoaderFilter.addAction("com.belridor.st12offline.AudioCacheLoader.broadcast.CANCELLED");
         cacheLoaderFilter.addAction("com.belridor.st12offline.AudioCacheLoader.broadcast.ERROR");
         cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if(loaderReceiver != null) {
            broadcastManager.registerReceiver(loaderReceiver, cacheLoaderFilter);
            // Reset when the loader receiver is registered so no earlier load name blocks a new
            // load.
            loadingFileName = "";
         }
      }

      if(updaterReceiver == null) {
         final IntentFilter cacheUpdaterFilter = new IntentFilter("com.belridor.st12offline.AudioCacheUpdater.broadcast.SAVED");
         cacheUpdaterFilter.addAction("com.belridor.st12offline.AudioCacheUpdater.broadcast.CANCELLED");
         cacheUpdaterFilter.addAction("com.belridor.st12offline.AudioCacheUpdater.broadcast.ERROR");
         cacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
         // Listens for results of updates started for downloads whose cache was not current.
         updaterReceiver = new AudioCacheUpdaterReceiver();
         if(updaterReceiver != null) {
            broadcastManager.registerReceiver(updaterReceiver, cacheUpdaterFilter);
         }
      }
   }

   @Override public void onDestroy() {
      if(downloaderReceiver != null) {
         // Receivers are unregistered first so none runs after currentCache is nulled below.
         broadcastManager.unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if(saverReceiver != null) {
         broadcastManager.unregisterReceiver(saverReceiver);
         saverReceiver = null;
         savingFileName = "";
      }
      if(loaderReceiver != null) {
         broadcastManager.unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loadingFileName = "";
      }
      if(updaterReceiver != null) {
         broadcastManager.unregisterReceiver(updaterReceiver);
         updaterReceiver = null;
      }

      // Runs while currentCache is still set; startCacheSave registers the map, so the saver can
      // still reach it after this service drops its reference.
      saveIfChanged();

      if(currentCache != null) {
         // Listeners are detached so the map no longer calls back into this service if something
         // else still holds it.
         currentCache.statusListener = null;
         currentCache.deleteListener = null;
      }
      currentCache = null;

      super.onDestroy();
   }

   @Override public void onLowMemory() {
      super.onLowMemory();
   }

   @Override public int onStartCommand(Intent intent, int flags, int startId) {
      // Dispatches on the action; an action not listed below does nothing.
      final String action = intent.getAction();
      if(action.equals("com.belridor.st12offline.AudioCache.action.START")) {
         // Nothing to do when the service is started.
      }
      else if(action.equals("com.belridor.st12offline.AudioCache.action.SAVE_CACHE")) {
         String file = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
         // An empty or missing FILENAME falls back to currentFile.
         if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
            file = currentFile;
         }
         // With ONLY_IF_CHANGED true the save runs only when changes are unsaved; absent or false
         // always saves.
         if(!intent.getBooleanExtra("com.belridor.st12offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
            saveCache(file);
         }
      }
      else if(action.equals("com.belridor.st12offline.AudioCache.action.LOAD_CACHE")) {
         String file = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
         if((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
            file = currentFile;
         }
         loadCache(file);
      }
      else if(action.equals("com.belridor.st12offline.AudioCache.action.SET_ITEM")) {
         // STATUS must hold an exact Status constant name; valueOf throws IllegalArgumentException
         // for any other name and NullPointerException when the extra is missing.
         setStatus(intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI"), CacheItem.Status.valueOf(intent.getStringExtra("com.belridor.st12offline.extra.STATUS")));
      }
      else if(action.equals("com.belridor.st12offline.AudioCache.action.DOWNLOAD")) {
         final String key = intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI");
         final boolean overwrite = intent.getBooleanExtra("com.belridor.st12offline.extra.OVERWRITE", false);
         final boolean autoplay = intent.getBooleanExtra("com.belridor.st12offline.extra.AUTOPLAY", false);
         final PendingIntent autoplayIntent = intent.getParcelableExtra("com.belridor.st12offline.extra.AUTOPLAY_INTENT");
         download(key, overwrite, autoplay, autoplayIntent);
      }
      else if(action.equals("com.belridor.st12offline.AudioCache.action.DELETE")) {
         final String key = intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI");
         delete(key);
      }
      // The system does not recreate the service after killing it unless start requests are still
      // pending.
      return START_NOT_STICKY;
   }

   @Override public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
   }

   @Override public boolean onUnbind(Intent intent) {
      // Returning true asks the system to call onRebind when clients bind again.
      return true;
   }

   // Handle broadcast from updater
   public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if("com.belridor.st12offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.KEY");
            if(key != null && key.length() > 0) {
               final String path = intent.getStringExtra("com.belridor.st12offline.extra.PATH");
               final boolean autoplay = intent.getBooleanExtra("com.belridor.st12offline.extra.AUTOPLAY", false);
               final PendingIntent autoplayIntent = intent.getParcelableExtra("com.belridor.st12offline.extra.AUTOPLAY_INTENT");
               // Autoplay fires the PendingIntent; a CanceledException is swallowed.
               if(autoplay && autoplayIntent != null) {
                  try { autoplayIntent.send(); } catch(PendingIntent.CanceledException ex) { }
               }
               // Only a pending key lowers the counter; a non-pending key is still broadcast as
               // downloaded. With two pending downloads, the first SAVED leaves one and the second
               // reaches zero, saves if changed and removes the notification.
               if(isPending(key)) {
                  removePendingKey(key);
                  broadcastDownloaded(key, path);
                  --pendingDownloadCount;
                  if(pendingDownloadCount <= 0) {
                     pendingDownloadCount = 0;
                     saveIfChanged();
                     stopForeground(true); // Stop foreground because no downloads are currently queued
                  }
               }
               else broadcastDownloaded(key, path);
            }
         }
         else if("com.belridor.st12offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.KEY");
            if(key != null && key.length() > 0) {
               if(isPending(key)) {
                  removePendingKey(key);
                  --pendingDownloadCount;
                  if(pendingDownloadCount <= 0) {
                     pendingDownloadCount = 0;
                     saveIfChanged();
                     stopForeground(true); // Stop foreground because no downloads are currently queued
                  }
               }
            }
         }
         else if("com.belridor.st12offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.KEY");
            if(key != null && key.length() > 0) {
               if(isPending(key)) {
                  removePendingKey(key);
                  --pendingDownloadCount;
                  if(pendingDownloadCount <= 0) {
                     pendingDownloadCount = 0;
                     saveIfChanged();
                     stopForeground(true); // Stop foreground because no downloads are currently queued
                  }
               }
            }
         }
      }
   }

   // Handles download broadcasts from FileDownloader and update in-memory cache as appropriate.
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         final String filename = intent.getStringExtra("com.belridor.st12offline.extra.AUDIO_CACHE_FILENAME");
         // For example, a download queued while "a" was current and finished after "b" was
         // selected arrives with "a", so doUpdate is false.
         final boolean doUpdate = filename != null && filename.equals(currentFile);
         if("com.belridor.st12offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI");
            // Marks the key pending without touching the download counter, then rebroadcasts as
            // AudioCache DOWNLOADING.
            if(key != null && key.length() > 0 && (doUpdate || currentCache.contains(key))) {
               final String path = intent.getStringExtra("com.belridor.st12offline.extra.TO_PATH");
               currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);

               addPendingKey(key);

               Intent outIntent = new Intent();
               outIntent.setAction("com.belridor.st12offline.AudioCache.broadcast.DOWNLOADING");
               outIntent.addCategory(Intent.CATEGORY_DEFAULT);
               outIntent.putExtra("com.belridor.st12offline.extra.FROM_URI", key);
               outIntent.putExtra("com.belridor.st12offline.extra.TO_PATH", path);
               broadcastManager.sendBroadcast(outIntent);
            }
         }
         // This starts a new if chain, so a DOWNLOADING intent is tested again here and then
         // matches none of the branches below.
         if("com.belridor.st12offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI");
            if(key != null && key.length() > 0) {
               if(doUpdate || currentCache.contains(key)) {
                  final String path = intent.getStringExtra("com.belridor.st12offline.extra.TO_PATH");

                  // Marked persisted before the DOWNLOADED status change so the status broadcast
                  // sees the final persisted state.
                  currentCache.setPersisted(key, true);
                  currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);

                  final boolean autoplay = intent.getBooleanExtra("com.belridor.st12offline.extra.AUTOPLAY", false);
                  final PendingIntent autoplayIntent = intent.getParcelableExtra("com.belridor.st12offline.extra.AUTOPLAY_INTENT");
                  if (autoplay && autoplayIntent != null) {
                     try {autoplayIntent.send();} catch (PendingIntent.CanceledException ex) { }
                  }
                  // Captured before the key is removed; a result for the current cache counts as
                  // pending even when the key was not in the set.
                  boolean pending = doUpdate || isPending(key);
                  removePendingKey(key);

                  broadcastDownloaded(key, path);

                  if(pending) {
                     --pendingDownloadCount;
                     if (pendingDownloadCount <= 0) {
                        pendingDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true); // Stop foreground because no downloads are currently queued
                     }
                  }
               }

               // If the filename does not match the currently active file, then update the
               // persisted state of the recently downloaded file.
               if(!doUpdate) {
                  final String path = intent.getStringExtra("com.belridor.st12offline.extra.TO_PATH");
                  // Copies all downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, and adds
                  // the cache name, key and path; AudioCacheUpdaterReceiver handles the answer. A
                  // key the current map contains with a different cache name runs both this and
                  // the block above.
                  if(filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                     final Intent updaterService = new Intent("com.belridor.st12offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                     if(intent != null) updaterService.putExtras(intent.getExtras());
                     updaterService.putExtra("com.belridor.st12offline.extra.AUDIO_CACHE_FILENAME", filename);
                     updaterService.putExtra("com.belridor.st12offline.extra.KEY", key);
                     updaterService.putExtra("com.belridor.st12offline.extra.PATH", path);
                     ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                  }
               }
            }
         }
         else if("com.belridor.st12offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI");
            // Progress only updates the notification; no item status changes.
            if(key != null && key.length() > 0 && (doUpdate || currentCache.contains(key))) {
               final long progressBytes = intent.getLongExtra("com.belridor.st12offline.extra.PROGRESS_BYTES", 0L);
               final long totalBytes = intent.getLongExtra("com.belridor.st12offline.extra.TOTAL_BYTES", 0L);
               String filenameText = "";
               String path = intent.getStringExtra("com.belridor.st12offline.extra.TO_PATH");
               if(path != null) {
                  // Shows the part after the last forward slash, or else the last backslash, or
                  // the whole path if neither occurs; "/music/tmp/abc.part" shows "abc.part".
                  int slash = path.lastIndexOf('/');
                  if(slash < 0) slash = path.lastIndexOf('\\');
                  if(slash >= 0) filenameText = path.substring(slash + 1);
                  else filenameText = path;
               }

               Notification notification = getNotificationBuilder()
                  .setContentText(filenameText)
                  .setProgress((int)totalBytes, (int)progressBytes, false)
                  .build(); // Build a status bar notification

               // Send the Notification (by ID) via the NotificationManager
               notificationManager.notify(R.id.audio_download_notification, notification);
            }
         }
         else if("com.belridor.st12offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI");
            if(key != null && key.length() > 0) {
               if(doUpdate || currentCache.contains(key)) {
                  // Status CANCELLED is set before the pending bookkeeping, which mirrors the
                  // DOWNLOADED branch.
                  currentCache.setStatus(key, CacheItem.Status.CANCELLED);

                  if (doUpdate || isPending(key)) {
                     removePendingKey(key);
                     --pendingDownloadCount;
                     if (pendingDownloadCount <= 0) {
                        pendingDownloadCount = 0;
                        saveIfChanged();

                        stopForeground(true); // Stop foreground because no downloads are currently queued
                     }
                  }
               }
            }
         }
         else if("com.belridor.st12offline.FileDownloader.broadcast.ERROR".equals(action)) {
            final String key = intent.getStringExtra("com.belridor.st12offline.extra.FROM_URI");
            if(key != null && key.length() > 0 && (doUpdate || currentCache.contains(key))) {
               // The item is set to ERROR before the error is broadcast.
               currentCache.setStatus(key, CacheItem.Status.ERROR);

               // Post download error message.
               final String errorMessage = intent.getStringExtra("com.belridor.st12offline.extra.ERROR_MESSAGE");
               if(errorMessage != null && errorMessage.length() > 0) {
                  // This error broadcast carries the message but no FILE extra, unlike
                  // broadcastErrorMessage.
                  Intent outIntent = new Intent();
                  outIntent.setAction("com.belridor.st12offline.AudioCache.broadcast.ERROR");
                  outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  outIntent.putExtra("com.belridor.st12offline.extra.ERROR_MESSAGE", errorMessage);
                  broadcastManager.sendBroadcast(outIntent);
               }
               else broadcastError();

               // The counter is lowered for a result of the current cache or for a pending key,
               // then clamped to zero, saved if changed and taken out of the foreground at zero.
               if (doUpdate || isPending(key)) {
                  removePendingKey(key);
                  --pendingDownloadCount;
                  if (pendingDownloadCount <= 0) {
                     pendingDownloadCount = 0;
                     saveIfChanged();

                     stopForeground(true); // Stop foreground because no downloads are currently queued
                  }
               }
            }
         }
      }
   }

   // Handles save broadcasts from AudioCacheSaver
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if("com.belridor.st12offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
            // Results for any name other than the save in progress are ignored.
            if(filename != null && filename.equals(savingFileName)) {
               // The time the save started, so changes stamped while the save was running still
               // count as unsaved.
               lastSaveTime = saveStartTime;

               // Broadcast that the save has complete and the cache is valid.
               Intent outIntent = new Intent();
               outIntent.setAction("com.belridor.st12offline.AudioCache.broadcast.SAVED");
               outIntent.addCategory(Intent.CATEGORY_DEFAULT);
               outIntent.putExtra("com.belridor.st12offline.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(outIntent);

               // Cleared so a later save of the same name is accepted.
               savingFileName = "";

               // Load the queued file, if one was queued
               if(queuedFileName != null && queuedFileName.length() > 0) {
                  // A load queued behind the save starts as soon as this save ends.
                  loadCache(queuedFileName);
                  queuedFileName = "";
               }
            }
         }
         else if("com.belridor.st12offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            // Save was cancelled, clear save file name
            final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");  // filename saved to
            // A cancelled save does not update lastSaveTime, so changes stay unsaved.
            if(filename != null && filename.equals(savingFileName)) {
               // Broadcast that the save was cancelled
               broadcastCancelled(filename);

               savingFileName = "";

               // Load the queued file, if one was queued
               if(queuedFileName != null && queuedFileName.length() > 0) {
                  loadCache(queuedFileName);
                  queuedFileName = "";
               }
            }
         }
         else if("com.belridor.st12offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            // Error saving cache, clear saving file name
            final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
            if(filename != null && filename.equals(savingFileName)) {
               broadcastError();
               // Cleared without touching lastSaveTime, so changes stay unsaved.
               savingFileName = "";

               // Load the queued file, if one was queued
               if(queuedFileName != null && queuedFileName.length() > 0) {
                  loadCache(queuedFileName);
                  queuedFileName = "";
               }
            }
         }
      }
   }

   // Handles load broadcasts from AudioCacheLoader
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if("com.belridor.st12offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
            if(filename != null && filename.length() > 0) {
               // With MERGE_AND_DELETE the loaded map absorbs the current one and replaces it
               // under currentFile, which stays unchanged. For example, with "main" current and
               // "old" loaded, the map for "old" takes in "main", becomes current under "main",
               // the "old" file is deleted, its not-found flag is set and "old" leaves the
               // registry.
               if(intent.getBooleanExtra("com.belridor.st12offline.extra.MERGE_AND_DELETE", false)) {
                  // Merge the current cache into the loaded one, make it current and delete its file
                  boolean cacheNotFound = false;
                  // A merge request naming the current file does nothing, so cacheNotFound stays
                  // false and no LOADED is sent.
                  if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                     AudioCacheMap cache = findCache(filename);
                     if(cache != null) {
                        // Merge from previous currentCache
                        if(cache != null) {
                           cache.deleteListener = deleteListener;
                           cache.statusListener = statusChangeListener;
                           if(cache != currentCache && currentCache != null) {
                              cache.mergeFrom(currentCache);
                           }
                           currentCache = cache;
                           // Registered under currentFile, not under the loaded name, replacing
                           // whatever map was there.
                           putCache(currentFile, currentCache);
                        }

                        // Delete the cache file from disk:
                        File f = getFileStreamPath(filename);
                        // getFileStreamPath resolves the name inside the app's private files
                        // directory.
                        final String path = f.getAbsolutePath();
                        if(f.exists()) {
                           FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    // The result is ignored.
                                    @Override public final void onResult(boolean didDelete) { }
                                 });
                           deleteTask.execute(path);
                        }

                        // Set whether or not a file existed to delete.
                        markNotFound(AudioCacheService.this, filename); // Mark that this file was loaded & deleted.

                        if(filename.length() > 0 && cacheRegistry != null) cacheRegistry.remove(filename); // Remove from cache registry

                        // Set true only after the merge above has happened.
                        cacheNotFound = true;
                     }
                  }
                  if(cacheNotFound) {
                     // Stamped so the merged map counts as unsaved.
                     lastChangeTime = System.currentTimeMillis();

                     // Broadcast loaded
                     broadcastLoaded(filename);
                  }
               }
               else if(filename.equals(currentFile)) {
                  // Merge from previous currentCache
                  selectCache(filename, true);

                  // Clear queuedFileName if filename is the queued file
                  if(filename.equals(queuedFileName)) queuedFileName = "";

                  // Stamped so the merged map counts as unsaved.
                  lastChangeTime = System.currentTimeMillis();

                  // Broadcast loaded
                  broadcastLoaded(filename);

                  // Cleared last, so a new load of the same name is accepted only after the merge
                  // and broadcast.
                  loadingFileName = "";
               }
            }
         }
         else if("com.belridor.st12offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            // Loading was cancelled, clear loading file name
            final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
            // Only the load in progress is cancelled and announced; other names are ignored.
            if(filename != null && filename.equals(loadingFileName)) {
               broadcastCancelled(filename);
               loadingFileName = "";
            }
         }
         else if("com.belridor.st12offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
            // File not found while loading
            final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");

            // For a merge, a missing file only sets the not-found flag; no error is broadcast and
            // loadingFileName is left as it is.
            if(intent.getBooleanExtra("com.belridor.st12offline.extra.MERGE_AND_DELETE", false)) {
               // Record that the file to merge was not found
               markNotFound(AudioCacheService.this, filename);
            }
            else if(filename != null && filename.equals(loadingFileName)) {
               // File not found for non merge operation, fail file load:
               broadcastError();
               // Cleared so the same file can be requested again.
               loadingFileName = "";
            }
         }
         else if("com.belridor.st12offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            // Loading error, clear loading file name
            final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
            // Errors from merge loads are ignored here; only the non-merge load in progress is
            // failed and cleared.
            if(!intent.getBooleanExtra("com.belridor.st12offline.extra.MERGE_AND_DELETE", false)) {
               if(filename != null && filename.equals(loadingFileName)) {
                  broadcastError();
                  loadingFileName = "";
               }
            }
         }
      }
   }
}
