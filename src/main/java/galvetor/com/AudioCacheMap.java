/*
 * Entries are kept in a LinkedHashMap in insertion order. Updates to an existing key keep its
 * place, while mergeFrom and loadFile remove and re-put, so their entries count as newest. obtain
 * creates an entry on first write, and trim then enforces the capacity, deleting the kept files of
 * dropped entries and telling the delete listener. saveFile and loadFile store the map in a
 * private app file, and setStatus informs the status listener outside the lock.
 */
package galvetor.com;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: source URI to CacheItem, oldest first. Past its capacity the oldest entries
 * are dropped and their kept files deleted. It is read and written from the main thread and from
 * the saver's and loader's worker threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toUri, boolean success);
    }

    /** A shared map that stands for "no map yet". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first in the file; loadFile rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    private final int capacity;
    /**
     * Volatile because they are set and read by different threads without the map's lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The folder that downloaded audio goes to. */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "galvetor.com").getAbsolutePath();
    }

    /** A path in the cache folder named after the URI's last segment, one that no file or entry holds yet. */
    public synchronized String createTempPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // dot > 0 keeps a leading dot out of the split: ".mp3" has no extension and would become
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // isPathTaken also counts paths recorded by setTempPath whose files do not exist.
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath()); n++) {
            file = new File(getDirectory(), base + "-" + n + ext);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) return true;
        }
        return false;
    }

    /** Records where a download will go; the copy is not kept until it has arrived. */
    public synchronized void setTempPath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        item.path = path;
        item.kept = false;
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    public synchronized String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gives "", and getItemName then gives "" as well.
        return (item != null) ? item.path : "";
    }

    public synchronized String getItemName(String fromUri) {
        return new File(getItemPath(fromUri)).getName();
    }

    public synchronized void setKept(String fromUri, boolean kept) {
        obtain(fromUri).kept = kept;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** Tells the status listener when the status really changes. */
    public void setStatus(String fromUri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            // Compared and set under the lock; the listener is called after it is released, only
            // when the status differs.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    /** True when a downloaded copy of the URI is kept. */
    public synchronized boolean isCached(String fromUri) {
        // A URI with an entry but not kept, such as one given only a temp path, is not cached.
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        return item != null && item.kept;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
        // Never null: an unknown or null URI gives CacheItem.empty() instead.
        return (item != null) ? item : CacheItem.empty();
    }

    /** Takes every entry of the other map, replacing its own entry for the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // Snapshot the other map under its own lock, then fill this one under ours, so the two
        // locks are never held together.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // remove before put moves an existing key to the newest end; the CacheItem objects
                // themselves are shared with the other map, not copied.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    /** Writes the map to the app's private file; a cancel stops it and leaves the old file. */
    public void saveFile(Context context, String filename, Canceller canceller) throws IOException {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            entries = new ArrayList<>(items.entrySet());
        }
        // Writes go to filename.part and are renamed over filename only when complete, so a cancel
        // or failure leaves the old file as it was.
        String part = filename + ".part";
        boolean done = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(part, Context.MODE_PRIVATE)));
        try {
            // Layout: the version int, then for each entry the URI, path, kept flag, progress and
            // status name, in the order loadFile reads them.
            out.writeInt(FILE_VERSION);
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (canceller != null && canceller.isCancelled()) break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.kept);
                out.writeInt(item.progress);
                out.writeUTF(item.status.name());
            }
            // A cancel after the last entry still counts as not done, and the part file is
            // deleted.
            done = canceller == null || !canceller.isCancelled();
        } finally {
            out.close();
            if (!done) context.deleteFile(part);
        }
        // A failed rename throws, leaving the complete .part file in place.
        if (done && !context.getFileStreamPath(part).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("cannot write " + filename);
        }
    }

    /** Reads the app's private file into this map; FileNotFoundException when there is none. */
    public void loadFile(Context context, String filename, Canceller canceller) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) throw new IOException("unknown cache file " + filename);
            // Entries read before a cancel stay in the map and are trimmed like the rest.
            while (canceller == null || !canceller.isCancelled()) {
                String uri;
                try {
                    uri = in.readUTF();
                } catch (EOFException end) {
                    break;
                }
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.kept = in.readBoolean();
                item.progress = in.readInt();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown status name makes the whole file fail as an IOException.
                    throw new IOException(e);
                }
                synchronized (this) {
                    items.remove(uri);
                    items.put(uri, item);
                }
            }
        } finally {
            in.close();
        }
        trim();
    }

    private synchronized CacheItem obtain(String fromUri) {
        // Example with capacity 2 holding A and B: obtain(C) adds C and trim drops A. With
        // capacity 0, as in EMPTY, the new item is dropped at once and the one returned is in no
        // map.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
            trim();
        }
        return item;
    }

    /** Drops the oldest entries past the capacity, deleting their kept files. */
    private synchronized void trim() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Walks from the oldest entry; the size check stops as soon as the map fits.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> eldest = it.next();
            it.remove();
            CacheItem item = eldest.getValue();
            if (item.kept && item.path.length() > 0) {
                File file = new File(item.path);
                // A file already gone counts as deleted; only kept entries with a path touch the
                // disk or the listener.
                boolean deleted = file.delete() || !file.exists();
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(eldest.getKey(), item.path, deleted);
            }
        }
    }
}
