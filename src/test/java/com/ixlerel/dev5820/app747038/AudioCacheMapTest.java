/*
 * Robolectric tests of AudioCacheMap's saving and its size limit. A cancelled save must leave the
 * earlier file readable, and adding to a full map must evict the oldest entry, delete its file and
 * report the deletion to the DeleteListener.
 */
package com.ixlerel.dev5820.app747038;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a map back from the app's files, using a fresh signal that is not cancelled.
     */
    private AudioCacheMap loaded(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, filename, new CancelSignal());
        return map;
    }

    @Test
    public void aCancelledSaveLeavesTheOldFileWhole() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("kept", CacheItem.CacheStatus.DOWNLOADED);
        // This first save finishes, so map.dat holds only "kept".
        map.save(app, "map.dat", new CancelSignal());
        map.setStatus("dropped", CacheItem.CacheStatus.QUEUED);
        CancelSignal signal = new CancelSignal();
        // The signal is cancelled before the second save begins.
        signal.cancel();
        map.save(app, "map.dat", signal);

        // The copy must match the first save: "kept" is present and "dropped" is absent.
        AudioCacheMap copy = loaded("map.dat");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, copy.getStatus("kept"));
        assertFalse(copy.contains("dropped"));
    }

    @Test
    public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
        // Runs AsyncTasks inline on the calling thread, so the eviction's file deletion needs no
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final List<String> deleted = new ArrayList<>();
        // A capacity of 1 means the map holds one entry, so a second entry forces the first out.
        AudioCacheMap map = new AudioCacheMap(1, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String fromUri, String toPath, boolean success) {
                deleted.add(fromUri + " " + toPath + " " + success);
            }
        });
        File file = new File(app.getCacheDir(), "old.mp3");
        assertTrue(file.createNewFile());
        // A real file under the cache directory, so the test can check that eviction deletes it.
        map.setPath("old", file.getPath());
        map.setAvailable("old", true);
        // The second key goes over the capacity of 1 and evicts "old".
        map.setStatus("new", CacheItem.CacheStatus.QUEUED);
        // Runs the main-thread callbacks, including the DeleteListener call.
        shadowOf(getMainLooper()).idle();
        assertFalse(map.contains("old"));
        assertFalse(file.exists());
        // The listener gets the key, the file path and true for a deletion that worked.
        assertEquals("old " + file.getPath() + " true", deleted.get(0));
    }
}
