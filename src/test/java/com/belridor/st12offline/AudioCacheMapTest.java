/*
 * Tests AudioCacheMap on its own: eviction of the least recently used item together with its file,
 * which side wins in mergeFrom, and how createTempPath steers clear of taken names. Each test
 * builds its own map, and real files are made in a JUnit temporary folder that is removed after
 * each test.
 */
package com.belridor.st12offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedItemIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // With capacity 2, a third item evicts one; the listener logs every eviction as "key path
        // didDelete".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, didDelete) -> deleted.add(key + " " + path + " " + didDelete));
        File a = folder.newFile("a.mp3"), b = folder.newFile("b.mp3"), c = folder.newFile("c.mp3");
        map.setPath("a", a.getPath());
        map.setPath("b", b.getPath());
        // The backing LinkedHashMap is access-ordered, so this read makes "b" the least recently
        // used and "c" evicts "b" instead of "a".
        map.getItem("a");

        map.setPath("c", c.getPath());

        // didDelete is true here because b's file existed and f.delete() removed it.
        assertEquals(List.of("b " + b.getPath() + " true"), deleted);
        assertFalse(b.exists() || map.contains("b"));
        assertTrue(a.exists() && map.contains("a") && map.contains("c"));
    }

    @Test
    public void mergeTakesTheOtherMapsMissingItemsAndThoseOnlyItHasPersisted() {
        AudioCacheMap mine = new AudioCacheMap(10, null), theirs = new AudioCacheMap(10, null);
        mine.setPath("kept", "/mine/kept.mp3");
        mine.setPersisted("kept", true);
        theirs.setPath("kept", "/theirs/kept.mp3");
        mine.setPath("taken", "/mine/taken.mp3");
        theirs.setPath("taken", "/theirs/taken.mp3");
        theirs.setPersisted("taken", true);
        // "new" exists only in theirs; setStatus creates it there.
        theirs.setStatus("new", CacheItem.Status.QUEUED);

        mine.mergeFrom(theirs);

        assertEquals("/mine/kept.mp3", mine.getFilePath("kept"));
        assertEquals("/theirs/taken.mp3", mine.getFilePath("taken"));
        assertTrue(mine.isCached("taken"));
        assertEquals(CacheItem.Status.QUEUED, mine.getItem("new").status);
    }

    @Test
    public void aTempPathIsNamedAfterTheUrlAndNeitherExistsNorIsTaken() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // createTempPath only checks whether files exist, so the music folder must exist for
        // createNewFile below to succeed.
        new File(map.getDirectory()).mkdirs();
        String first = map.createTempPath("http://audio.example/a/song.mp3");
        assertEquals(new File(map.getDirectory(), "song.mp3").getAbsolutePath(), first);
        // Once first is an item's path, it counts as taken even though no file was created there,
        // so the next call skips song.mp3 and answers song-1.mp3.
        map.setPath("http://audio.example/a/song.mp3", first);

        String second = map.createTempPath("http://audio.example/b/song.mp3");
        assertTrue(new File(second).createNewFile());
        // song.mp3 is taken by an item and song-1.mp3 now exists, so the loop moves on to
        // song-2.mp3.
        String third = map.createTempPath("http://audio.example/c/song.mp3");

        assertNotEquals(first, second);
        assertNotEquals(second, third);
        assertNotEquals(first, third);
        assertTrue(new File(third).getName().startsWith("song") && third.endsWith(".mp3"));
    }
}
