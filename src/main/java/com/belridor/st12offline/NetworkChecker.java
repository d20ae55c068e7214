package com.belridor.st12offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 Tells whether the device has a connected network. AudioCacheService hands it the application context.
 */
public final class NetworkChecker {
   static Context context;

   public static boolean isConnected() {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm.getActiveNetworkInfo();
      return info != null && info.isConnected();
   }
}
