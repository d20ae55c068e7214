/*
 * Exercises Audioplayer_1591238139_797d6ae3e0_PlaylistManager as a started service through its
 * expand, load and cancel intents. It checks the broadcasts the service answers with, the current
 * playlist it keeps in static state and the status it stores in shared preferences. Action names
 * are built from the manager's own prefix, while extra and preference names are fixed strings that
 * must match what the service reads. Most tests first call expandAndSave to put the current
 * playlist, the saved file and the status into a known state.
 */
package com.belridor.st12offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = Audioplayer_1591238139_797d6ae3e0_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.belridor.st12offline.PlaylistManager.extra.";
    /**
     * The shared preferences file where the status is kept under the key STATUS; the status-helper
     * test writes to it directly.
     */
    private static final String PREFS = "com.belridor.st12offline.Audioplayer_1591238139_797d6ae3e0.PlaylistManager";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHost.Broadcasts broadcasts = new TestHost.Broadcasts(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    /**
     * One controller is created per test instance, and start delivers every intent to this same
     * service with start id 1.
     */
    private final ServiceController<Audioplayer_1591238139_797d6ae3e0_PlaylistManager> manager =
            Robolectric.buildService(Audioplayer_1591238139_797d6ae3e0_PlaylistManager.class).create();

    private void start(Intent intent) {
        manager.withIntent(intent).startCommand(0, 1);
    }

    private static Intent expand() {
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1591238139_797d6ae3e0_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1591238139_797d6ae3e0_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1591238139_797d6ae3e0_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1591238139_797d6ae3e0_track_types);
    }

    private static Intent load(String filename, long maxAge) {
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Playlist current() {
        return Audioplayer_1591238139_797d6ae3e0_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return Audioplayer_1591238139_797d6ae3e0_PlaylistManager.readStatus(app);
    }

    /** Makes the player's two sample tracks the current playlist, saved in filename. */
    private void expandAndSave(String filename) throws Exception {
        // Starts from an empty playlist with id mix and title My mix, so the expand adds exactly
        // the tracks in the resource arrays.
        Audioplayer_1591238139_797d6ae3e0_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("mix", "My mix").build());
        // With SAVE_AFTER_EXPANDING the expanded playlist is written to filename; waiting for
        // SAVED means the file and the SAVED status exist when this returns.
        start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", filename));
        broadcasts.await(SAVED);
    }

    @Test
    public void expandAddsTheArraysTracksOnceAndSavesWhenAsked() throws Exception {
        expandAndSave("expand.playlist");

        assertEquals("mix", broadcasts.of(EXPANDED).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(List.of(app.getResources().getStringArray(R.array.Audioplayer_1591238139_797d6ae3e0_files)), current().files);
        assertEquals(List.of(app.getResources().getStringArray(R.array.Audioplayer_1591238139_797d6ae3e0_titles)), current().titles);
        // The manager hands AudioService the same playlist object, so identity is checked, not
        // equality.
        assertSame(current(), AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath("expand.playlist").exists());

        // A second expand with the same arrays must not add the two sample tracks again: the count
        // stays at 2, and without saving the status ends as EXPANDED.
        start(expand());
        broadcasts.await(EXPANDED, 2);
        assertEquals(2, current().files.size());
        assertEquals(2, current().description.size());
        assertEquals(PlaylistStatus.EXPANDED, status());
    }

    @Test
    public void aSavedPlaylistComesBackWithLoad() throws Exception {
        expandAndSave("saved.playlist");
        Playlist saved = current();
        // Clearing the current playlist makes sure the values checked below come from the file,
        // not from memory.
        Audioplayer_1591238139_797d6ae3e0_PlaylistManager.setCurrentPlaylist(null);

        // Uses the manager's own createLoadIntent, so its builder is covered along with the load
        // action.
        start(Audioplayer_1591238139_797d6ae3e0_PlaylistManager.createLoadIntent(app, "saved.playlist"));

        assertEquals("mix", broadcasts.await(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("My mix", current().title);
        assertEquals(saved.files, current().files);
        assertEquals(saved.titles, current().titles);
        assertEquals(saved.description, current().description);
        assertEquals(saved.trackTypes, current().trackTypes);
        assertSame(current(), AudioService.playlist);
    }

    @Test
    public void loadAnswersStaleNotFoundAndErrorLoading() throws Exception {
        expandAndSave("old.playlist");
        // The file is made 60000 ms old while the allowed age is 1000 ms, so the load answers
        // STALE instead of loading it.
        app.getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 60000);

        start(load("old.playlist", 1000));
        assertEquals("STALE", broadcasts.await(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        // A missing file is reported as NOT_FOUND on the NOT_LOADED broadcast, not on ERROR.
        start(load("none.playlist", 0));
        assertEquals("NOT_FOUND", broadcasts.await(NOT_LOADED, 2).get(1).getStringExtra(EXTRA + "STATUS"));

        // An empty file name ends on the ERROR broadcast with ERROR_LOADING.
        start(load("", 0));
        assertEquals("ERROR_LOADING", broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsALoadOrAnExpandAsCancelled() throws Exception {
        expandAndSave("cancel.playlist");

        // The cancel comes before any request, yet both the following load and the following
        // expand end cancelled, and no LOADED broadcast appears.
        start(new Intent(PREFIX + "action.CANCEL"));
        start(load("cancel.playlist", 0));
        assertEquals("CANCELLED_LOADING", broadcasts.await(ERROR).getStringExtra(EXTRA + "STATUS"));

        start(expand());
        assertEquals("CANCELLED_EXPANDING", broadcasts.await(ERROR, 2).get(1).getStringExtra(EXTRA + "STATUS"));
        assertTrue(broadcasts.of(LOADED).isEmpty());
    }

    @Test
    public void theStatusHelpersReadTheStoredStatus() {
        // Each row is a stored status followed by the expected isExpanding, isLoadingOrExpanding
        // and isSavingOrExpanding answers; for example, SAVING gives false, false, true.
        String[][] answers = { { "LOADING", "false", "true", "false" }, { "EXPANDING", "true", "true", "true" }, { "SAVING", "false", "false", "true" } };
        for (String[] answer : answers) {
            // commit writes synchronously, so the helpers read the new value straight after.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("STATUS", answer[0]).commit();

            assertEquals(PlaylistStatus.valueOf(answer[0]), status());
            assertEquals(Boolean.parseBoolean(answer[1]), Audioplayer_1591238139_797d6ae3e0_PlaylistManager.isExpanding(app));
            assertEquals(Boolean.parseBoolean(answer[2]), Audioplayer_1591238139_797d6ae3e0_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(Boolean.parseBoolean(answer[3]), Audioplayer_1591238139_797d6ae3e0_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
