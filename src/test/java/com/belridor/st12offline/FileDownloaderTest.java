/*
 * Drives FileDownloader as a started service against a loopback HTTP server from TestHost, and
 * checks downloads, skipped overwrites, failures and cancellation through the service's local
 * broadcasts. Each test registers paths on the LoopbackServer and starts the service with an
 * intent. It then waits in TestHost.Broadcasts, which idles the main looper while the service's
 * work completes. The server is closed after every test, and files go into a TemporaryFolder that
 * JUnit deletes afterwards.
 */
package com.belridor.st12offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each test instance gets its own server on a fresh free port, so one test's URLs never reach
     * another test's handlers.
     */
    private final TestHost.LoopbackServer server = new TestHost.LoopbackServer();
    /**
     * The receiver is registered when the test object is built, before any service starts, so no
     * broadcast is missed; intents accumulate in arrival order for the whole test.
     */
    private final TestHost.Broadcasts broadcasts = new TestHost.Broadcasts(FileDownloader.BROADCAST_DOWNLOADING,
            FileDownloader.BROADCAST_PROGRESS, FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR,
            FileDownloader.BROADCAST_CANCELLED);
    /**
     * 3000 bytes, each 7, so both the saved content and the byte counts in the progress broadcast
     * can be checked exactly.
     */
    private final byte[] audio = new byte[3000];

    public FileDownloaderTest() throws Exception {
        Arrays.fill(audio, (byte) 7);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Starts FileDownloader on the intent, as AudioCacheService does. */
    private ServiceController<FileDownloader> start(String url, String toPath) {
        // create and then startCommand with flags 0 and start id 1, the order Android uses; later
        // commands on the same controller pass rising start ids.
        return Robolectric.buildService(FileDownloader.class, download(url, toPath)).create().startCommand(0, 1);
    }

    private static Intent download(String url, String toPath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        // text/html is listed as unacceptable; the failure test depends on this when the server
        // answers an audio request with an HTML page.
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadSavesTheServedBytesAndBroadcastsEachStep() throws Exception {
        String url = server.serve("/music/song.mp3", 200, "audio/mpeg", audio);
        File target = new File(folder.getRoot(), "saved.mp3");

        start(url, target.getPath());

        Intent downloaded = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(url, downloaded.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertArrayEquals(audio, Files.readAllBytes(target.toPath()));
        assertEquals(target.getAbsolutePath(), broadcasts.of(FileDownloader.BROADCAST_DOWNLOADING).get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        Intent progress = broadcasts.of(FileDownloader.BROADCAST_PROGRESS).get(0);
        // The first progress broadcast must already report all 3000 bytes of 3000, the length the
        // server sent as Content-Length.
        assertEquals(3000L, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(3000L, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void aFolderAsTargetGetsTheFileNamedAfterTheUrl() throws Exception {
        // Passing the folder rather than a file makes the service name the file after the last URL
        // segment, song.mp3, as checked below.
        start(server.serve("/music/song.mp3", 200, "audio/mpeg", audio), folder.getRoot().getPath());

        Intent downloaded = broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);
        assertEquals(new File(folder.getRoot(), "song.mp3").getAbsolutePath(), downloaded.getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKeptAndNothingIsRequested() throws Exception {
        String url = server.serve("/music/song.mp3", 200, "audio/mpeg", audio);
        File target = folder.newFile("kept.mp3");
        // Two marker bytes, so the comparison below can tell a kept file from a rewritten one.
        Files.write(target.toPath(), new byte[] { 1, 2 });
        // Built by hand, without the accept header or unacceptable types, and with overwrite
        // turned off.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_OVERWRITE, false);

        Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);

        assertEquals(target.getAbsolutePath(), broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(new byte[] { 1, 2 }, Files.readAllBytes(target.toPath()));
        // A request count of zero shows that DOWNLOADED was answered from the existing file
        // without contacting the URL.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void failuresAreBroadcastAsErrorsWithAMessageAndLeaveNoFile() throws Exception {
        File missing = new File(folder.getRoot(), "missing.mp3");
        // A 404 with an empty body must give an error message that contains the status code, and
        // must not create the target.
        start(server.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]), missing.getPath());
        assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(missing.exists());

        File page = new File(folder.getRoot(), "page.mp3");
        start(server.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html/>".getBytes()), page.getPath());
        // Broadcasts accumulate across the three starts in this test, so the second error is read
        // at index 1 after waiting for two in total.
        assertTrue(broadcasts.await(FileDownloader.BROADCAST_ERROR, 2).get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());

        // A null source URL is answered with the error_invalid_parameters string as the message.
        start(null, page.getPath());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.await(FileDownloader.BROADCAST_ERROR, 3).get(2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelRequestsAreNotHandledAsDownloads() throws Exception {
        String url = server.serve("/music/song.mp3", 200, "audio/mpeg", audio);
        ServiceController<FileDownloader> downloader = start(url, folder.getRoot().getPath());
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED);

        // The cancel names a different URL (a query is appended), and it has no target path. If it
        // were treated as a download, an error broadcast would follow, and the check after the
        // next download asserts that none came.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD).putExtra(FileDownloader.EXTRA_FROM_URI, url + "?other")).startCommand(0, 2);
        downloader.withIntent(download(url, folder.getRoot().getPath())).startCommand(0, 3);
        broadcasts.await(FileDownloader.BROADCAST_DOWNLOADED, 2);
        assertTrue(broadcasts.of(FileDownloader.BROADCAST_ERROR).isEmpty());

        // a cancel of all, with no extras
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD)).startCommand(0, 4);
        // Without a FROM_URI extra the cancel applies to all downloads, and it is still answered
        // with a CANCELLED broadcast after both downloads have finished.
        assertNotNull(broadcasts.await(FileDownloader.BROADCAST_CANCELLED));
    }

    @Test
    public void cancelForTheRunningUrlEndsInCancelledAndRemovesThePartialFile() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // The handler announces 6000 bytes but sends only the first 3000, then blocks on
        // cancelled, which holds the download open until the cancel has been sent.
        String url = server.serve("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
                out.flush();
                // Counted down only after the flush, so the first half is on its way before the
                // test sends the cancel.
                requested.countDown();
                cancelled.await();
                out.write(audio);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        File target = new File(folder.getRoot(), "long.mp3");
        ServiceController<FileDownloader> downloader = start(url, target.getPath());
        // The test thread waits here without idling the looper, and start has already returned
        // while the handler is still blocked, so the download must be running off the main thread.
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD).putExtra(FileDownloader.EXTRA_FROM_URI, url)).startCommand(0, 2);
        // Releasing the handler only after the cancel command makes the remaining bytes arrive
        // after the service was told to stop.
        cancelled.countDown();

        // one from the cancel request, one from the download that stopped
        assertNotNull(broadcasts.await(FileDownloader.BROADCAST_CANCELLED, 2));
        assertTrue(broadcasts.of(FileDownloader.BROADCAST_DOWNLOADED).isEmpty());
        // The partly written file must be deleted, not left behind.
        assertFalse(target.exists());
    }
}
