package com.belridor.st12offline;

/**
 One cached audio file: its key (the URL), where its file is, its status and download progress,
 and whether the file is on disk (persisted).
 */
public class CacheItem {
   public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

   public final String key;
   public String path = "";
   public Status status = Status.READY;
   public int progress;
   public boolean persisted;

   public CacheItem(String key) {
      this.key = key;
   }

   // The item of no key, answered for a key that is not in the cache.
   public static CacheItem empty() {
      return new CacheItem("");
   }
}
