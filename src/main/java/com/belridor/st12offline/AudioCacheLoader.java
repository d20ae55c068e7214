package com.belridor.st12offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 Reads the app's private file FILENAME into a new cache map and registers it under that name.
 Answers LOADED, FILE_NOT_FOUND or ERROR, each with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override protected void onHandleIntent(Intent intent) {
      final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
      String result;
      try {
         AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
         cache.read(this, filename);
         AudioCacheService.putCache(filename, cache);
         result = "LOADED";
      }
      catch(FileNotFoundException e) { result = "FILE_NOT_FOUND"; }
      catch(IOException e) {
         e.printStackTrace();
         result = "ERROR";
      }
      AudioCacheSaver.broadcast(this, "com.belridor.st12offline.AudioCacheLoader.broadcast." + result, intent);
   }
}
