package com.belridor.st12offline;

import android.os.AsyncTask;

import java.io.File;

/**
 Deletes the file at the path given to execute() off the main thread, then hands the result to its listener.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
   public interface DeleteResultListener {
      void onResult(boolean didDelete);
   }

   private final DeleteResultListener listener;

   public FileDeleteTask(DeleteResultListener listener) {
      this.listener = listener;
   }

   @Override protected Boolean doInBackground(String... paths) {
      return new File(paths[0]).delete();
   }

   @Override protected void onPostExecute(Boolean didDelete) {
      listener.onResult(didDelete);
   }
}
