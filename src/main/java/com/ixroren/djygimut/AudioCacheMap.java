package com.ixroren.djygimut;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by the URI each file is downloaded from. Once the map holds
 * more than its capacity, the least recently used item falls out and its cached file is deleted.
 * The methods are synchronized, since the saver writes a map on its own thread.
 */
public class AudioCacheMap
{
    /**
     * Stands for no cache at all.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener
    {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
        {
            if (size() <= capacity)
                return false;
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, final DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    private void deleteFile(final String key, final CacheItem item)
    {
        final File file = new File(getDirectory(), item.fileName);
        if (item.cached && file.exists())
        {
            boolean deleted = file.delete();
            if (deleteListener != null)
                deleteListener.onDeleteResult(key, file.getAbsolutePath(), deleted);
        }
    }

    /**
     * Returns the item under key, adding it when it is not known yet.
     */
    private CacheItem item(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            String name = Uri.parse(key).getLastPathSegment();
            item.fileName = (name != null && name.length() > 0) ? name : Integer.toHexString(key.hashCode());
            items.put(key, item);
        }
        return item;
    }

    public final synchronized boolean hasItem(final String key)
    {
        return items.containsKey(key);
    }

    public final synchronized CacheItem getItem(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public final synchronized boolean isCached(final String key)
    {
        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    public final synchronized void setFlag(final String key, boolean cached)
    {
        item(key).cached = cached;
    }

    public final synchronized void setState(final String key, final CacheItem.ItemState state)
    {
        item(key).state = state;
        if (statusListener != null)
            statusListener.onStatusChanged(key, state);
    }

    public final synchronized void setProgress(final String key, int progress)
    {
        item(key).progress = progress;
    }

    public final synchronized void setProgressState(final String key, int progress, final CacheItem.ItemState state)
    {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * The audio files go to the device's music folder.
     */
    public final String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public final synchronized String getItemFileName(final String key)
    {
        return item(key).fileName;
    }

    public final String getItemFilePath(final String key)
    {
        return new File(getDirectory(), getItemFileName(key)).getAbsolutePath();
    }

    /**
     * FileDownloader writes to the same path while it downloads.
     */
    public final String getTempPath(final String key)
    {
        return getItemFilePath(key) + ".part";
    }

    public final synchronized void setTempPath(final String key, final String tempPath)
    {
        item(key).tempPath = tempPath;
    }

    /**
     * Adds the items of other that this map lacks, or holds uncached where other has them cached.
     */
    public final synchronized void merge(final AudioCacheMap other)
    {
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.cached && entry.getValue().cached))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The file format that AudioCacheSaver writes and AudioCacheLoader and AudioCacheUpdater read:
     * the item count, then each item from the least recently used on.
     */
    final synchronized void writeTo(final File file) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
        {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.cached);
                out.writeUTF(item.fileName);
                out.writeUTF(item.tempPath);
            }
        }
    }

    final synchronized void readFrom(final File file) throws IOException
    {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            for (int count = in.readInt(); count > 0; --count)
            {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.cached = in.readBoolean();
                item.fileName = in.readUTF();
                item.tempPath = in.readUTF();
                items.put(key, item);
            }
        }
    }
}
