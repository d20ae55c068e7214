package com.belridor.st12offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 Writes the cache map registered under FILENAME to the app's private file of that name, and answers
 with the broadcast SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {
   private static final int NOTIFICATION_ID = 1;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override protected void onHandleIntent(Intent intent) {
      startForeground(this, NOTIFICATION_ID);
      final String filename = intent.getStringExtra("com.belridor.st12offline.extra.FILENAME");
      AudioCacheMap cache = AudioCacheService.findCache(filename);
      String result = "ERROR";
      if(cache != null) {
         try {
            cache.write(this, filename);
            result = "SAVED";
         }
         catch(IOException e) { e.printStackTrace(); }
      }
      broadcast(this, "com.belridor.st12offline.AudioCacheSaver.broadcast." + result, intent);
   }

   // Started with startForegroundService, the cache services must show a notification while they work,
   // on the channel that AudioCacheService creates.
   static void startForeground(Service service, int id) {
      service.startForeground(id, new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setOngoing(true)
         .build());
   }

   // Sends the answer to a request, with the request's own extras.
   static void broadcast(Context context, String action, Intent request) {
      Intent intent = new Intent(action);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtras(request);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
   }
}
