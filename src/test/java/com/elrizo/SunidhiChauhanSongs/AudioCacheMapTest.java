/*
 * Checks AudioCacheMap on its own under Robolectric. It covers how file names are chosen for URLs
 * that share a last path segment. It covers how entries whose file is gone come back after a save
 * and a checkFile read. It also checks that a save given an already cancelled signal leaves the
 * earlier file as it was, and that reading a file that was never written throws.
 */
package com.elrizo.SunidhiChauhanSongs;

import static com.elrizo.SunidhiChauhanSongs.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void fileNamesAreNumberedWhenTaken() {
        AudioCacheMap map = new AudioCacheMap();
        // Both URLs end in song.mp3, so the first gets the bare name and the second finds it taken
        // and is numbered song-1.mp3.
        map.setFileName("http://a/song.mp3", map.createFileName("http://a/song.mp3"));
        map.setFileName("http://b/song.mp3", map.createFileName("http://b/song.mp3"));
        assertEquals("song-1.mp3", map.getFileName("http://b/song.mp3"));
        // With song.mp3 and song-1.mp3 both taken, a third URL gets the next number, 2.
        assertEquals("song-2.mp3", map.createFileName("http://c/song.mp3"));
        // A URL that already owns a name gets that name back, not a numbered one.
        assertEquals("song.mp3", map.createFileName("http://a/song.mp3"));
    }

    @Test
    public void aDownloadedEntryWhoseFileIsGoneIsReadAsNotDownloaded() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // A real file, so this entry must still count as downloaded after the read.
        File file = new File(app().getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        map.setPath("http://a/song.mp3", file.getPath());
        map.setDownloaded("http://a/song.mp3", true);
        // This path doesn't exist, so after the read the entry counts as not downloaded and its
        // DOWNLOADED status falls back to READY.
        map.setPath("http://a/gone.mp3", "/nowhere/gone.mp3");
        map.setDownloaded("http://a/gone.mp3", true);
        map.setStatus("http://a/gone.mp3", CacheItem.Status.DOWNLOADED);
        map.saveFile(app(), "map.dat", new CancelSignal());

        AudioCacheMap read = new AudioCacheMap();
        read.checkFile(app(), "map.dat", new CancelSignal());
        assertTrue(read.isDownloaded("http://a/song.mp3"));
        assertFalse(read.isDownloaded("http://a/gone.mp3"));
        assertEquals(CacheItem.Status.READY, read.getItem("http://a/gone.mp3").status);
    }

    @Test
    public void aCancelledSaveLeavesTheOldFileWhole() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFileName("http://a/one.mp3", "one.mp3");
        map.saveFile(app(), "map.dat", new CancelSignal());
        map.setFileName("http://a/two.mp3", "two.mp3");
        CancelSignal cancelled = new CancelSignal();
        // Cancelled before the call, so the second save must not replace the first; the read finds
        // one.mp3 but not two.mp3.
        cancelled.cancel();
        map.saveFile(app(), "map.dat", cancelled);

        AudioCacheMap read = new AudioCacheMap();
        read.checkFile(app(), "map.dat", new CancelSignal());
        assertTrue(read.contains("http://a/one.mp3"));
        assertFalse(read.contains("http://a/two.mp3"));
    }

    @Test(expected = FileNotFoundException.class)
    public void readingAMissingFileThrows() throws Exception {
        new AudioCacheMap().checkFile(app(), "none.dat", new CancelSignal());
    }
}
