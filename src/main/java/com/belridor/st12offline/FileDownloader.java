/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through app-local broadcasts. onHandleIntent reads the source URL, target path and options from
 * the intent, downloadFile holds a Wi-Fi lock around DownloadUtils.download, and a
 * ProgressCallback turns byte counts into progress broadcasts. Cancel intents are acted on at once
 * in onStartCommand on the main thread, which sets the shared volatile flags that the worker and
 * the callback check. Each outgoing broadcast carries the request's extras, so a receiver can tell
 * which request it belongs to.
 */
package com.belridor.st12offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL_DOWNLOAD = "com.belridor.st12offline.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.belridor.st12offline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.belridor.st12offline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.belridor.st12offline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.belridor.st12offline.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.belridor.st12offline.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "com.belridor.st12offline.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "com.belridor.st12offline.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.belridor.st12offline.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.belridor.st12offline.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.belridor.st12offline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.belridor.st12offline.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.belridor.st12offline.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "com.belridor.st12offline.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belridor.st12offline.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Written on the main thread by cancel handling and onDestroy, and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled = false;
    LocalBroadcastManager localBroadcastManager;
    /**
     * URL and timestamp of the request being handled, stored by onHandleIntent so onStartCommand
     * can match a cancel request against them.
     */
    private volatile String downloadUrl;
    private volatile long requestTimestamp;
    /**
     * Callback of the current download; its own cancelled flag is what onProgress reports back to
     * the download loop.
     */
    FileDownloader.ProgressCallback callback;

    public FileDownloader()
    {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super( "FileDownloader" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any broadcast helper runs, since every status report goes through
        // this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // Sets both flags, so the running download's onProgress starts returning true.
        cancelled = true;
        if( callback != null )
            callback.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        if( intent != null ) {
            String action = intent.getAction();
            if( action != null && action.equals( ACTION_CANCEL_DOWNLOAD ) ) {
                String url = intent.getStringExtra( EXTRA_FROM_URI );
                long timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
                // a cancel request older than the current download is ignored
                boolean timestampOK = (timestamp == 0 || requestTimestamp == 0 || timestamp >= requestTimestamp);
                // A cancel without a URL stops whatever is running; otherwise the URL must be
                // non-empty, equal the current download and pass the timestamp check. Example: a
                // cancel stamped 100 against a request stamped 200 is ignored, while a stamp of 0
                // on either side always passes.
                if( url == null || (url.length() > 0 && url.equals( downloadUrl ) && timestampOK) ) {
                    cancelled = true;
                    if( callback != null )
                        callback.cancelled = true;
                    // The cancelled broadcast goes out at once and names the current download's
                    // URL, not the one in the cancel intent.
                    broadcastCancelled( downloadUrl, intent );
                    stopSelf();
                }
            }
        }
        // Every intent, including cancel requests, is still handed to super, which queues it for
        // onHandleIntent. There a cancel request is skipped, so it only lets the service stop.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        if( ACTION_CANCEL_DOWNLOAD.equals( intent.getAction() ) )
            return;
        // Stored before the download starts so a cancel arriving meanwhile can be matched against
        // this request.
        downloadUrl = intent.getStringExtra( EXTRA_FROM_URI );
        requestTimestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
        String toPath = intent.getStringExtra( EXTRA_TO_PATH );
        String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
        ArrayList<String> lstUnacceptable = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );

        // A missing URL or target path ends the request with an error broadcast and no download.
        if( downloadUrl == null || toPath == null ) {
            broadcastError( downloadUrl, getString( R.string.error_invalid_parameters ), intent );
            return;
        }

        File downloadedFile = downloadFile( downloadUrl, toPath, acceptHeader, lstUnacceptable, overwrite, intent );
        // Checked after the download returns, so a cancelled request reports cancelled instead of
        // downloaded even when a file came back.
        if( cancelled ) {
            broadcastCancelled( downloadUrl, intent );
            return;
        }

        // Null here means downloadFile has already broadcast an error.
        if( downloadedFile != null )
            broadcastDownloaded( downloadUrl, downloadedFile.getAbsolutePath(), intent );
    }

    private File downloadFile( String url, String toPath, String acceptHeader, Collection<String> mimeTypes, boolean overwrite, final Intent originalIntent )
    {
        if( url == null || toPath == null )
            return null;

        File saveAs = new File( toPath );
        // A directory target gets a file name that URLUtil guesses from the URL, and the file is
        // saved inside that directory.
        if( saveAs.isDirectory() ) {
            String filename = URLUtil.guessFileName( url, null, null );
            if( filename == null )
                throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) );
            saveAs = new File( saveAs, filename );
        }

        // With overwrite off, an existing file is returned untouched, and onHandleIntent then
        // reports it as downloaded without any network access.
        if( !overwrite && saveAs.exists() )
            return saveAs;

        File downloadedFile = null;
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService( Context.WIFI_SERVICE ))
                .createWifiLock( WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader" );
        try {
            if( wifiLock != null ) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times acquire was called.
                wifiLock.setReferenceCounted( false );
                try {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    wifiLock.acquire();
                }
                catch( UnsupportedOperationException e ) {
                    e.printStackTrace();
                }
            }
            downloadedFile = saveAs;

            String toPathAbsolutePath = downloadedFile.getAbsolutePath();
            // Announces the final absolute path before any bytes arrive.
            broadcastDownloading( url, toPathAbsolutePath, originalIntent );

            // A new callback for each download, given a copy of the request intent for its
            // progress broadcasts.
            callback = new ProgressCallback( url, new Intent( originalIntent ) );
            DownloadUtils.download( url, downloadedFile, acceptHeader, mimeTypes, callback );
        } catch( final IOException e ) {
            e.printStackTrace();
            broadcastError( url, e.getMessage(), originalIntent );
            //noinspection AssignmentToNull
            downloadedFile = null;
        } finally {
            // In finally, so the lock is dropped on success, on I/O error and on any other
            // exception.
            if( wifiLock != null && wifiLock.isHeld() )
                wifiLock.release();
        }

        return downloadedFile;
    }


    private void broadcastDownloading( String fromUri, String toPath, Intent originalIntent )
    {
        Intent i = new Intent();
        i.setAction( BROADCAST_DOWNLOADING );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        // Request extras are copied first, so the URL and path put afterwards replace any keys
        // with the same names.
        if( originalIntent != null )
            i.putExtras( originalIntent.getExtras() );
        i.putExtra( EXTRA_FROM_URI, fromUri );
        i.putExtra( EXTRA_TO_PATH, toPath );
        localBroadcastManager.sendBroadcast( i );
    }

    private void broadcastProgress( String fromUri, long progress, long total, Intent originalIntent )
    {
        Intent i = new Intent();
        i.setAction( BROADCAST_PROGRESS );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        // Same extras copying as the other broadcasts, followed by the current and total byte
        // counts.
        if( originalIntent != null )
            i.putExtras( originalIntent.getExtras() );
        i.putExtra( EXTRA_FROM_URI, fromUri );
        i.putExtra( EXTRA_PROGRESS_BYTES, progress );
        i.putExtra( EXTRA_TOTAL_BYTES, total );
        localBroadcastManager.sendBroadcast( i );
    }

    private void broadcastDownloaded( String fromUri, String toPath, Intent originalIntent )
    {
        Intent i = new Intent();
        i.setAction( BROADCAST_DOWNLOADED );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        if( originalIntent != null )
            i.putExtras( originalIntent.getExtras() );
        i.putExtra( EXTRA_FROM_URI, fromUri );
        i.putExtra( EXTRA_TO_PATH, toPath );
        localBroadcastManager.sendBroadcast( i );
    }

    private void broadcastError( String fromUri, String errorMessage, Intent originalIntent )
    {
        Intent i = new Intent();
        i.setAction( BROADCAST_ERROR );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        // Copies the extras straight from the request intent before the URL and error message are
        // set over them.
        if( originalIntent != null )
            i.putExtras( originalIntent );
        i.putExtra( EXTRA_FROM_URI, fromUri );
        i.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
        localBroadcastManager.sendBroadcast( i );
    }

    private void broadcastCancelled( String fromUri, Intent originalIntent )
    {
        Intent i = new Intent();
        i.setAction( BROADCAST_CANCELLED );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        if( originalIntent != null )
            i.putExtras( originalIntent );
        i.putExtra( EXTRA_FROM_URI, fromUri );
        localBroadcastManager.sendBroadcast( i );
    }


    /**
     * Connects DownloadUtils to progress broadcasts and holds the per-download cancelled flag that
     * onStartCommand and onDestroy set.
     */
    final class ProgressCallback implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;
        private long totalBytes;

        ProgressCallback( String fromUri, Intent originalIntent )
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a total of 100 MB gives 5 MB; a total of 10 MB gives 0.5 MB, so 2 MB is used,
         * as it is while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize()
        {
            // 5% of the total size, but at least 2 MB
            return Math.max( (int)(totalBytes * 0.05D), 2097152);
        }

        @Override
        public final void setTotalBytes( long totalBytes )
        {
            // Also feeds getBufferSize and every later progress broadcast.
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress( long progress )
        {
            // Progress is broadcast only while not cancelled; the returned flag tells the download
            // loop whether it has been cancelled.
            if( !cancelled )
                broadcastProgress( fromUri, progress, totalBytes, originalIntent );
            return cancelled;
        }
    }
}
