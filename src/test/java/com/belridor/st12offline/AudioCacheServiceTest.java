/*
 * Drives AudioCacheService through Robolectric: the service is created by a ServiceController, its
 * own instance is taken from the ServiceBinder that onBind returns, and actions arrive through
 * startCommand. TestHost serves HTTP answers from a loopback server and records the listed local
 * broadcasts. After TestHost.startRequestedServices, the tests wait on the answers of the loader,
 * saver, updater and downloader. Each test then checks the broadcasts, the service's items and the
 * files on disk. Each test gets a new service and server, because JUnit builds a fresh instance of
 * the class for every test.
 */
package com.belridor.st12offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The service is expected to answer under its own AudioCache broadcast prefix, even though the
     * workers broadcast under their class names.
     */
    private static final String ACTION = "com.belridor.st12offline.AudioCache.action.";
    private static final String BROADCAST = "com.belridor.st12offline.AudioCache.broadcast.";
    private static final String EXTRA = "com.belridor.st12offline.extra.";
    private static final String KEY = "http://audio.example/one.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    @SuppressWarnings("unchecked")
    private final AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    private final TestHost.LoopbackServer server = new TestHost.LoopbackServer();
    /**
     * Only these actions are recorded. The downloader's own DOWNLOADED action is included so the
     * updater test can wait for it.
     */
    private final TestHost.Broadcasts broadcasts = new TestHost.Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "STATUS_CHANGE",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
            FileDownloader.BROADCAST_DOWNLOADED);

    /**
     * The field initializers can throw checked exceptions, and Java then requires every
     * constructor to declare them.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stop() {
        controller.destroy();
        server.close();
    }

    private void start(Intent intent) {
        // Sends the intent as one start command, with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static Intent action(String name, String key) {
        // The service takes the URL of the item an action concerns from the FROM_URI extra.
        return new Intent(ACTION + name).putExtra(EXTRA + "FROM_URI", key);
    }

    /** Makes a cache file that no file stands for yet current. */
    private void selectNewCache(String name) throws Exception {
        // Recorded ERROR broadcasts pile up over a test, so the wait is for one more than the
        // count seen so far.
        int errors = broadcasts.of(BROADCAST + "ERROR").size();
        service.selectCache(name, false);
        TestHost.startRequestedServices();
        broadcasts.await(BROADCAST + "ERROR", errors + 1); // the loader found no such file
    }

    /** Writes a cache file holding KEY, downloaded to a file of its own. */
    private File writeCacheFile(String name, String key) throws Exception {
        // The audio file is named after the cache file, which is why getFileName answers
        // "items.cache.mp3" in the last test.
        File audio = new File(app.getFilesDir(), name + ".mp3");
        Files.write(audio.toPath(), new byte[] { 1 });
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath(key, audio.getAbsolutePath());
        map.setPersisted(key, true);
        // write is package-private; the test can call it because it lives in the same package.
        map.write(app, name);
        return audio;
    }

    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        // Only the STATUS_CHANGE broadcasts whose FILE extra is this key are kept, in the order
        // they arrived.
        for (Intent change : broadcasts.of(BROADCAST + "STATUS_CHANGE"))
            if (key.equals(change.getStringExtra(EXTRA + "FILE"))) statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    @Test
    public void downloadIntentsEndInDownloadedFilesAndASavedCache() throws Exception {
        String one = server.serve("/a/one.mp3", 200, "audio/mpeg", new byte[] { 1, 1 });
        String two = server.serve("/b/two.mp3", 200, "audio/mpeg", new byte[] { 2, 2 });
        selectNewCache("download.cache");

        // After this download the test expects the AUTOPLAY_INTENT activity, whose action is
        // "play", to be started.
        start(action("DOWNLOAD", one).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        start(action("DOWNLOAD", two));
        TestHost.startRequestedServices();

        broadcasts.await(BROADCAST + "DOWNLOADED", 2);
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
        // With both downloads done, the test expects the service to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped()); // no download is pending
        for (Intent downloaded : broadcasts.of(BROADCAST + "DOWNLOADED")) {
            String key = downloaded.getStringExtra(EXTRA + "FROM_URI");
            String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
            assertEquals(service.getFilePath(key), path);
            assertArrayEquals(key.equals(one) ? new byte[] { 1, 1 } : new byte[] { 2, 2 }, Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(key));
            // setStatus notifies only on a real change, so each status shows up once, in this
            // order.
            assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(key));
        }

        // nothing is pending now, so the cache is saved to its file
        TestHost.startRequestedServices();
        // The saver copies the request's extras into its answer, so FILENAME names the file that
        // was written.
        assertEquals("download.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        // The file is read back into a fresh map, which checks what was written rather than the
        // live map.
        saved.read(app, "download.cache");
        assertTrue(saved.isCached(one) && saved.isCached(two));

        // a key already on disk is not downloaded again
        assertTrue(service.queueDownload(one));
        // Because the item is already persisted, queueDownload answers true and broadcasts
        // ALREADY_IN_CACHE, and no downloader is started.
        assertEquals(service.getFilePath(one), broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void offlineNothingIsQueued() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker.isConnected returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, the request is refused before any item is created or any foreground
        // notification is shown.
        assertFalse(service.queueDownload(KEY));
        assertFalse(service.contains(KEY));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloaderErrorsAndCancelsMarkTheItem() throws Exception {
        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        selectNewCache("error.cache");

        service.queueDownload(missing);
        TestHost.startRequestedServices();

        // DownloadUtils puts "HTTP 404" in its exception message. The first ERROR came from the
        // loader in selectNewCache, so the download's ERROR is the second one.
        assertTrue(broadcasts.await(BROADCAST + "ERROR", 2).get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertFalse(service.isCached(missing));

        // a cancel, as FileDownloader broadcasts it with the request's extras
        TestHost.startRequestedServices(); // the save that followed the error
        service.queueDownload(KEY);
        Intent cancelled = new Intent(FileDownloader.BROADCAST_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(shadowOf(app).getNextStartedService());
        LocalBroadcastManager.getInstance(app).sendBroadcast(cancelled);
        // LocalBroadcastManager delivers through the main looper, so the looper must run before
        // the status can change.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(KEY).status);
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        // The file is written before the cache is selected, so the loader finds it and answers
        // LOADED.
        File audio = writeCacheFile("delete.cache", KEY);
        service.selectCache("delete.cache", false);
        TestHost.startRequestedServices();
        broadcasts.await(BROADCAST + "LOADED");

        start(action("DELETE", KEY));

        assertEquals(audio.getAbsolutePath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(audio.exists());
        assertFalse(service.isCached(KEY));
        // After the delete, the item is no longer persisted and is back at READY.
        assertEquals(CacheItem.Status.READY, service.getItem(KEY).status);
    }

    @Test
    public void selectCacheLoadsTheFileAndMergesTheMapItReplaces() throws Exception {
        writeCacheFile("select.cache", KEY);

        service.selectCache("select.cache", true);
        // The status is set while the old map is still current. Because selectCache was asked to
        // merge, this item must end up in the loaded map.
        service.setStatus("http://audio.example/queued.mp3", CacheItem.Status.QUEUED); // while the file loads
        TestHost.startRequestedServices();

        assertEquals("select.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(KEY));
        assertTrue(service.contains("http://audio.example/queued.mp3"));
        // The current map is expected to be the one the loader registered under the file name.
        assertSame(AudioCacheService.findCache("select.cache"), service.currentCache);
    }

    @Test
    public void saveCacheWritesTheMapAndSkipsAnUnchangedOneWhenAsked() throws Exception {
        service.setPersisted(KEY, true);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache");

        start(save);
        TestHost.startRequestedServices();

        assertEquals("save.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.read(app, "save.cache");
        assertTrue(saved.isCached(KEY));

        // putExtra changes this Intent itself, so every later start(save) also carries
        // ONLY_IF_CHANGED. Nothing has changed since the save, so no saver starts.
        start(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // a change made while a save runs is not counted as saved by it
        service.saveCache("save.cache");
        Thread.sleep(5);
        service.setStatus(KEY, CacheItem.Status.QUEUED);
        TestHost.startRequestedServices();
        broadcasts.await(BROADCAST + "SAVED", 2);
        start(save);
        // The status change made during the second save still counts as unsaved, so the saver is
        // started even with ONLY_IF_CHANGED set.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadCacheAnswersLoadedNotFoundAndMergeAndDelete() throws Exception {
        // load.cache becomes current while it has no file; the file is written only afterwards.
        selectNewCache("load.cache");
        writeCacheFile("load.cache", KEY);

        start(new Intent(ACTION + "LOAD_CACHE")); // no FILENAME: the current file
        TestHost.startRequestedServices();
        assertEquals("load.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(KEY));

        // The loader answers FILE_NOT_FOUND for a missing file, and the test expects that to
        // arrive as the service's second ERROR.
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"));
        TestHost.startRequestedServices();
        broadcasts.await(BROADCAST + "ERROR", 2);

        // another file merged into the current one, then deleted
        String other = "http://audio.example/two.mp3";
        writeCacheFile("old.cache", other);
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The loader is run directly on the request, the way the service would start it, with
        // MERGE_AND_DELETE among its extras.
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        assertEquals("old.cache", broadcasts.await(BROADCAST + "LOADED", 2).get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(KEY) && service.isCached(other));
        assertSame(AudioCacheService.findCache("load.cache"), service.currentCache);
        assertNull(AudioCacheService.findCache("old.cache"));
        // The test also expects the old file to be marked in the service's preferences as not
        // found.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        // The file is deleted after the LOADED answer, so the test polls for up to 200 × 10 ms,
        // about 2 s.
        for (int i = 0; i < 200 && app.getFileStreamPath("old.cache").exists(); i++) Thread.sleep(10);
        assertFalse(app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        String url = server.serve("/a/one.mp3", 200, "audio/mpeg", new byte[] { 1 });
        selectNewCache("first.cache");
        service.queueDownload(url);
        // The download request is captured while first.cache is current; the cache is then
        // switched before the download runs.
        Intent download = shadowOf(app).getNextStartedService();
        selectNewCache("second.cache");

        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED); // the service has started the updater on it
        TestHost.startRequestedServices();

        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(app, "first.cache");
        assertTrue(first.isCached(url));
        assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), first.getFilePath(url));
        // The finished download must be recorded only in first.cache's file, not in the map that
        // is now current.
        assertFalse(service.contains(url));
    }

    @Test
    public void theBoundServiceAnswersAndSetsItems() throws Exception {
        // SET_ITEM takes the status by its enum name in the STATUS extra.
        start(action("SET_ITEM", KEY).putExtra(EXTRA + "STATUS", "QUEUED"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(KEY).status);
        service.setProgress(KEY, 40, CacheItem.Status.DOWNLOADING);
        assertEquals(40, service.getItem(KEY).progress);
        broadcasts.await(BROADCAST + "STATUS_CHANGE", 2);
        assertEquals(List.of("QUEUED", "DOWNLOADING"), statuses(KEY));

        assertFalse(service.isCached(KEY));
        service.setPersisted(KEY, true);
        assertTrue(service.isCached(KEY));

        String unknown = "http://audio.example/unknown.mp3";
        assertFalse(service.contains(unknown));
        // An unknown key gets CacheItem.empty(), with key "", and a path of "", and neither answer
        // adds the key to the map.
        assertEquals("", service.getItem(unknown).key);
        assertEquals("", service.getFilePath(unknown));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath(), service.getCacheDirectory());

        writeCacheFile("items.cache", unknown);
        service.selectCache("items.cache", false);
        TestHost.startRequestedServices();
        broadcasts.await(BROADCAST + "LOADED");
        // getFileName is the last path element of the item's path, which writeCacheFile set to
        // items.cache.mp3.
        assertEquals("items.cache.mp3", service.getFileName(unknown));
    }
}
