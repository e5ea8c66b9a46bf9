/*
 * Keeps the per-URL download state of the audio cache in an insertion-ordered map, with the state
 * accessors locking the map object. Writers go through item(), which creates a missing entry and
 * then trims. Adding an entry past maxSize therefore evicts the oldest unpinned entries, deletes
 * their files and reports each deletion to the DeleteListener. writeTo and readFrom serialize the
 * entries, in map order, as a JSON array of objects with url, file, status, pinned and progress,
 * so eviction age survives a save and load.
 */
package com.mivorio.dev230101.app214369;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: track URL -> CacheItem, holding at most maxSize entries. Past that the oldest
 * unpinned entry goes, with its file. The saver, loader and updater write it to and read it from
 * a JSON file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String file, boolean success);
    }

    /**
     * Shared placeholder that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * With 0, as in EMPTY, any unpinned entry that a setter adds is removed again at once.
     */
    private final int maxSize;
    // kept in insertion order, so the first unpinned entry is the oldest
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * May be null, as in maps built by readFrom; trim then deletes files without telling anyone.
     */
    DeleteListener deleteListener;
    /**
     * Called while the map's lock is held, from inside setStatus.
     */
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Without a Context the cache lives in a folder of external storage.
     */
    final String getDirectory() {
        // The path depends only on external storage and the package name, so every map shares one
        // folder and entries store file names rather than paths.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/audio_cache").getPath();
    }

    /**
     * A path in the cache folder that no file has yet, e.g. ".../1a2b3c_song.mp3".
     */
    final String generateFilePath(String url) {
        String name = Integer.toHexString(url.hashCode());
        String fileName = URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), name + "_" + fileName);
        // Example: a URL whose hashCode is 0x1a2b3c and whose guessed name is song.mp3 tries
        // 1a2b3c_song.mp3, then 1a2b3c-1_song.mp3, 1a2b3c-2_song.mp3 and so on while each exists;
        // the hash prefix keeps different URLs with the same last segment apart.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), name + "-" + i + "_" + fileName);
        }
        return file.getPath();
    }

    final synchronized boolean isAvailable(String url) {
        return (url != null) && items.containsKey(url);
    }

    /**
     * CacheItem.empty() for a URL the cache does not hold.
     */
    final synchronized CacheItem getItem(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        // A missing URL yields the empty item without adding it to the map, so callers can read
        // status and fileName without a null check.
        return (item != null) ? item : CacheItem.empty();
    }

    final synchronized CacheItem.CacheStatus getStatus(String url) {
        return getItem(url).status;
    }

    final synchronized boolean hasFile(String url) {
        // A file counts as present when the entry records a name, not when the file exists on
        // disk.
        return getItem(url).fileName.length() > 0;
    }

    final synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    /**
     * "" when the URL has no file.
     */
    final synchronized String getFilePath(String url) {
        String fileName = getFileName(url);
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The path is kept as its name in the cache folder.
     */
    final synchronized void setFilePath(String url, String path) {
        // getFilePath rebuilds the full path from the cache folder, so only paths inside that
        // folder round-trip.
        item(url).fileName = new File(path).getName();
    }

    final synchronized void setStatus(String url, CacheItem.CacheStatus status) {
        CacheItem item = item(url);
        // Only a real change is reported, so repeated calls with the same status do not reach the
        // listener.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    final synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    final synchronized void setProgress(String url, int percent) {
        item(url).progress = percent;
    }

    final synchronized void setProgress(String url, int percent, CacheItem.CacheStatus status) {
        // Progress is set before status, so a listener reacting to the status change already sees
        // the new percent.
        setProgress(url, percent);
        setStatus(url, status);
    }

    /**
     * Takes in the entries of other. Where both hold a URL, other's entry wins, unless only this
     * map's entry has a file.
     */
    final void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // other's entries are copied under other's lock, which is released before this lock is
        // taken, so the two maps are never locked at once and opposite merges cannot deadlock.
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map has song.mp3 for a URL and other's entry has no file, this
                // entry stays; if other's entry has a file, or neither has one, other's entry
                // replaces it.
                if ((mine == null) || (entry.getValue().fileName.length() > 0) || (mine.fileName.length() == 0)) {
                    // Replacing an existing key keeps its old place in the order; new keys join
                    // the end and count as newest.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // Merged entries can push the size past maxSize, so eviction runs once after all puts.
            trim();
        }
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the oldest entry, skips pinned ones and stops as soon as the size fits; if
        // every remaining entry is pinned, the map stays over maxSize.
        while ((items.size() > maxSize) && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (!item.pinned) {
                iterator.remove();
                if (item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    // A file that is already gone counts as a successful delete.
                    boolean success = !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(entry.getKey(), file.getPath(), success);
                    }
                }
            }
        }
    }

    final synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        // The JSON is built before the file is opened, so a JSONException leaves the file on disk
        // untouched.
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("file", item.fileName)
                        .put("status", item.status.name())
                        .put("pinned", item.pinned)
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // The whole array is written as one UTF-8 string, the encoding readFrom decodes.
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static AudioCacheMap readFrom(File file, int maxSize) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                data.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The map gets no delete listener, and entries are put directly, bypassing item() and
        // trim, so a file with more entries than maxSize loads in full until the next insertion
        // trims it.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        try {
            JSONArray array = new JSONArray(data.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = entry.getString("file");
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // caught below along with bad JSON and turned into the IOException callers handle.
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.pinned = entry.getBoolean("pinned");
                item.progress = entry.getInt("progress");
                map.items.put(entry.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
