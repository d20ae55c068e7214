package com.belridor.st12offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 Records a finished download in a cache file that is not the current one: in the map of
 AUDIO_CACHE_FILENAME (the registered one, else the one in its file, else a new one) the item KEY
 gets PATH, persisted and DOWNLOADED, and the file is written. Answers SAVED or ERROR with the
 request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
   private static final int NOTIFICATION_ID = 2;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override protected void onHandleIntent(Intent intent) {
      AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
      if(!"com.belridor.st12offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
      final String filename = intent.getStringExtra("com.belridor.st12offline.extra.AUDIO_CACHE_FILENAME");
      final String key = intent.getStringExtra("com.belridor.st12offline.extra.KEY");
      String result = "ERROR";
      try {
         AudioCacheMap cache = AudioCacheService.findCache(filename);
         if(cache == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try { cache.read(this, filename); } catch(FileNotFoundException e) { }
         }
         cache.setPath(key, intent.getStringExtra("com.belridor.st12offline.extra.PATH"));
         cache.setPersisted(key, true);
         cache.setStatus(key, CacheItem.Status.DOWNLOADED);
         cache.write(this, filename);
         result = "SAVED";
      }
      catch(IOException e) { e.printStackTrace(); }
      AudioCacheSaver.broadcast(this, "com.belridor.st12offline.AudioCacheUpdater.broadcast." + result, intent);
   }
}
