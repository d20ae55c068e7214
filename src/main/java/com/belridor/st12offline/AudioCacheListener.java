package com.belridor.st12offline;

/**
 Implemented by whoever keeps an audio cache; its status listener hears of each item's status change.
 */
public interface AudioCacheListener {
   interface StatusListener {
      void onStatusChanged(String key, CacheItem.Status status);
   }
}
