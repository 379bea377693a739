/*
 * Keeps a bounded, insertion-ordered map from download URI to CacheItem. Its setters create
 * entries on demand and fire the status listener only on real changes. Eviction happens inside put
 * through removeEldestEntry, which also deletes the evicted entry's file in the background and
 * reports to the delete listener. save and load write and read a fixed binary layout: a count,
 * then key, path, cached flag, status name and progress per entry. Both take a copy or put one
 * entry at a time under the lock, so the file work itself runs unlocked.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the URI they were downloaded from. Holds at most
 * capacity entries: adding one more drops the oldest and deletes its file. The methods are
 * synchronized because the service's main thread and the screens' worker threads share a map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(final String fromUri, final String toPath, boolean success);
    }

    /**
     * A shared map that stays empty: with no room, whatever is put in is dropped at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Relative to the external storage root; getDirectory joins the two at call time.
     */
    private static final String DIRECTORY = "Android/data/com.ixlerel.dev5820.app747038/cache/audio";

    DeleteListener deleteListener;
    StatusListener statusListener;
    private final int capacity;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The map keeps insertion order, so eldest is the key put first. obtain only puts new
        // keys, so updating an entry never moves it.
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 3, a fourth distinct key makes size 4, so the first key
                // is removed and its file deleted. With capacity 0, every put is removed at once.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(final String key, final CacheItem item) {
        // Entries never downloaded, or without a path, have no file to delete.
        if (!item.cached || item.filePath.length() == 0) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean success) {
                // Read when the delete finishes, so the listener set at that moment is the one
                // told.
                final DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, item.filePath, success);
                }
            }
        }).execute(item.filePath);
    }

    /**
     * Creates and inserts a fresh item for an unknown key, which may evict the oldest entry.
     * Callers hold the map's lock.
     */
    private CacheItem obtain(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changeStatus(final String key, final CacheItem item, final CacheItem.CacheStatus status) {
        // Writing the same status again does not notify.
        if (item.status != status) {
            item.status = status;
            final StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() and are not inserted, so the read methods never grow
        // or evict.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(final String key) {
        return getItem(key).status;
    }

    public synchronized String getFilePath(final String key) {
        return getItem(key).filePath;
    }

    /**
     * Where the file of the key is written while its download runs.
     */
    public synchronized String getTempPath(final String key) {
        // Example: a path /x/a.mp3 gives /x/a.mp3 followed by PART_SUFFIX. For an unknown key, the
        // base is the empty item's path.
        return getFilePath(key) + DownloadTask.PART_SUFFIX;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A file in the cache directory named after the URI; the hash of the URI in front keeps two
     * URIs ending in the same name apart.
     */
    public String getDownloadPath(final String key) {
        // guessFileName takes the name from the URL. The prefix is String.hashCode in hex, which
        // is the same on every run for the same URI.
        final String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(final String key, final String path) {
        obtain(key).filePath = path;
    }

    public synchronized void setAvailable(final String key, final boolean available) {
        obtain(key).cached = available;
    }

    public synchronized void setStatus(final String key, final CacheItem.CacheStatus status) {
        changeStatus(key, obtain(key), status);
    }

    public synchronized void setProgress(final String key, final int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgress(final String key, final int progress, final CacheItem.CacheStatus status) {
        final CacheItem item = obtain(key);
        item.progress = progress;
        changeStatus(key, item, status);
    }

    /**
     * Takes in every entry of the other map; on the same key the other map's entry wins.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final Map<String, CacheItem> copy;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken. The two locks are never held together, so a.mergeFrom(b) running alongside
        // b.mergeFrom(a) cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // putAll goes through removeEldestEntry, so passing capacity evicts this map's oldest
            // entries and deletes their files.
            items.putAll(copy);
        }
    }

    /**
     * Writes every entry to the app's private file of that name. The old file stays whole until
     * the new one is complete, and a cancelled save leaves it as it was.
     */
    public void save(final Context context, final String filename, final Cancellable task) throws IOException {
        final Map<String, CacheItem> copy;
        synchronized (this) {
            // The snapshot lets the disk writes run without blocking the setters.
            copy = new LinkedHashMap<String, CacheItem>(items);
        }
        final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        final FileOutputStream stream = file.startWrite();
        try {
            final DataOutputStream out = new DataOutputStream(stream);
            // The count is the snapshot size even when a cancel ends the loop early. Such a file
            // is then discarded by failWrite, so a short file is never kept.
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeBoolean(item.cached);
                // Statuses are stored by name, so load depends on CacheStatus keeping its names.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
            out.flush();
            if (task.isCancelled()) {
                file.failWrite(stream);
            } else {
                file.finishWrite(stream);
            }
        } catch (IOException e) {
            // Discards the partial new file, leaving the previous one in place, then rethrows.
            file.failWrite(stream);
            throw e;
        }
    }

    /**
     * Reads the entries of the app's private file of that name into this map; throws
     * FileNotFoundException when there is no such file. A cancelled load stops where it is.
     */
    public void load(final Context context, final String filename, final Cancellable task) throws IOException {
        // openRead throws FileNotFoundException when the file is missing, which the loader reports
        // as FILE_NOT_FOUND.
        final DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead());
        try {
            final int count = in.readInt();
            // Entries read before a cancel stay in this map; the loader then discards the whole
            // map.
            for (int i = 0; i < count && !task.isCancelled(); i++) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // below turns into an IOException.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    // Each entry is put under its own lock, so readers of this map see entries as
                    // they arrive.
                    items.put(key, item);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache status in " + filename, e);
        } finally {
            in.close();
        }
    }
}
