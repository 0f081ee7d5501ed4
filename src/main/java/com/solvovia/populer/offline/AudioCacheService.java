/*
 * Keeps a uri-keyed map of track records, loaded from a private JSON file on create and rewritten
 * whole after every change. A download request marks its record QUEUED, saves it and hands a task
 * to a single worker thread. The worker streams the response body into a private file for as long
 * as the record stays QUEUED. It then takes the service lock to mark the record DOWNLOADED, or to
 * delete the file. A download stops when its record is moved out of QUEUED, which the worker
 * checks before each buffer read. Map reads and writes, and every save, run while holding the
 * service's monitor.
 */
package com.solvovia.populer.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads tracks from the web into app storage, one at a time, and keeps a record of each
 * track (CacheItem) in a JSON file in app storage.
 */
public class AudioCacheService extends Service {
    /**
     * Actions read by onStartCommand; any other action, or a null intent, does nothing.
     */
    static final String ACTION_DOWNLOAD = "com.solvovia.populer.offline.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.solvovia.populer.offline.AudioCache.action.DELETE";

    /**
     * The autoplay intent only matters when EXTRA_AUTOPLAY is true; otherwise it is dropped before
     * the download is queued.
     */
    static final String EXTRA_FROM_URI = "com.solvovia.populer.offline.extra.FROM_URI";
    static final String EXTRA_AUTOPLAY = "com.solvovia.populer.offline.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.solvovia.populer.offline.extra.AUTOPLAY_INTENT";

    private final ServiceBinder binder = new ServiceBinder(this);
    /**
     * One worker thread, so queued downloads run one after another in the order they were queued.
     */
    private final ExecutorService downloader = Executors.newSingleThreadExecutor();
    /** Records by track uri. */
    private Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /** The file that the records are kept in. */
    private String currentFile = "audio_cache.dat";

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the records of the default file in onCreate, which runs before the first start
        // command or bind reaches the service.
        setCurrentFile(currentFile);
    }

    @Override
    public void onDestroy() {
        // shutdown refuses new tasks but lets downloads already queued run on.
        downloader.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_DOWNLOAD.equals(action)) {
            // Downloads started by intent are never marked permanent.
            download(intent.getStringExtra(EXTRA_FROM_URI), false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (ACTION_DELETE.equals(action)) {
            deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The system does not recreate this service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Keeps the records in the named file from now on, reading those it holds.
     */
    synchronized void setCurrentFile(String fileName) {
        currentFile = fileName;
        // The map is replaced, not merged, so the records of the previous file stay only in that
        // file.
        items = read(fileName);
    }

    /**
     * Adds the records of the named file that are missing here, then deletes that file.
     */
    synchronized void mergeAndDelete(String fileName) {
        for (Map.Entry<String, CacheItem> record : read(fileName).entrySet()) {
            // On a duplicate uri the record already here wins, and the one read from the file is
            // dropped.
            if (!items.containsKey(record.getKey())) {
                items.put(record.getKey(), record.getValue());
            }
        }
        save();
        // Context's deleteFile is called directly because the override below would first look the
        // name up as a track uri.
        super.deleteFile(fileName);
    }

    String getFilePath(String fileName) {
        return new File(getFilesDir(), fileName).getPath();
    }

    synchronized boolean hasCacheItem(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getCacheItem(String uri) {
        return items.get(uri);
    }

    synchronized void setPermanent(String uri, boolean permanent) {
        // item() creates a record when the uri has none, so these setters also register new
        // tracks.
        item(uri).permanent = permanent;
        save();
    }

    synchronized void setState(String uri, CacheItem.CacheState state) {
        item(uri).state = state;
        save();
    }

    void queueDownload(String uri) {
        download(uri, false, false, null);
    }

    /**
     * Queues the download of a track. Once it is done the track is DOWNLOADED (and kept when
     * permanent), and with autoplay the autoplay intent is sent.
     */
    synchronized void download(final String uri, final boolean permanent, boolean autoplay,
            PendingIntent autoplayIntent) {
        final CacheItem item = item(uri);
        // The state is set and saved before the task is queued. If a cancel arrives before the
        // task runs, fetch finds the record no longer QUEUED and writes no bytes.
        item.state = CacheItem.CacheState.QUEUED;
        save();
        // Without autoplay the intent is discarded, so fetch sends nothing.
        final PendingIntent playIntent = autoplay ? autoplayIntent : null;
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                fetch(uri, item, permanent, playIntent);
            }
        });
    }

    /**
     * A queued or running download stops; its track is left as not downloaded.
     */
    synchronized void cancelDownload(String uri) {
        CacheItem item = items.get(uri);
        // Only a QUEUED record is reset. A record in any other state is left unchanged, and an
        // unknown uri does nothing.
        if (item != null && item.state == CacheItem.CacheState.QUEUED) {
            item.state = CacheItem.CacheState.NONE;
            save();
        }
    }

    synchronized void setPlaybackPosition(String uri, int ms) {
        CacheItem item = items.get(uri);
        if (item != null) {
            item.playbackPosition = ms;
            save();
        }
    }

    /**
     * Deletes a track's downloaded file and its record. A name that is no track's uri is taken
     * as a private file's name, as Context has it.
     */
    @Override
    public synchronized boolean deleteFile(String uri) {
        CacheItem item = items.remove(uri);
        if (item == null) {
            return super.deleteFile(uri);
        }
        save();
        // The record is removed and saved in every case. The result is false when the record had
        // no file name or the file could not be deleted.
        return item.fileName != null && super.deleteFile(item.fileName);
    }

    /**
     * The track's record, made when it has none; a track's file is named after its uri.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // toHexString treats the hash as unsigned: a hash of 255 gives track_ff, and a hash of
            // -1 gives track_ffffffff.
            item.fileName = "track_" + Integer.toHexString(uri.hashCode());
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Runs on the download thread. A download cancelled meanwhile leaves no file.
     */
    private void fetch(String uri, CacheItem item, boolean permanent, PendingIntent autoplayIntent) {
        File file = new File(getFilePath(item.fileName));
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            // The output file is opened only after the input stream has opened, and
            // FileOutputStream truncates any earlier file of that name.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // state is volatile, so a change made on another thread is seen at the next check.
                // Because the check comes before the read, no further buffer is written once the
                // state changes.
                while (item.state == CacheItem.CacheState.QUEUED && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Reaching end of stream counts as done only if the state is still QUEUED after
                // the last read.
                done = item.state == CacheItem.CacheState.QUEUED;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result is written under the service lock, so it cannot interleave with the
        // synchronized methods that change records or save.
        synchronized (this) {
            if (done) {
                item.state = CacheItem.CacheState.DOWNLOADED;
                item.permanent = permanent;
            } else {
                // A stopped or failed download leaves no file. When the connection fails before
                // the output opens, this also deletes a file left by an earlier download.
                file.delete();
                // A state set elsewhere, such as NONE after a cancel, is kept. Only a record still
                // QUEUED after an I/O failure is reset here.
                if (item.state == CacheItem.CacheState.QUEUED) {
                    item.state = CacheItem.CacheState.NONE;
                }
            }
            save();
        }
        // The intent is sent only on success, after the lock is released.
        if (done && autoplayIntent != null) {
            try {
                autoplayIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The records kept in the named file; none when it is missing or unreadable.
     */
    private Map<String, CacheItem> read(String fileName) {
        Map<String, CacheItem> records = new HashMap<String, CacheItem>();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException, an IOException, so the caller gets empty
        // records.
        try (FileInputStream in = openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8, the same charset save writes.
            JSONObject saved = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> uris = saved.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject record = saved.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.fileName = record.getString("fileName");
                item.permanent = record.getBoolean("permanent");
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.playbackPosition = record.getInt("playbackPosition");
                records.put(uri, item);
            }
        } catch (IOException | JSONException e) {
            // All or nothing: a read error or a JSON error in any one record discards every record
            // read so far.
            records.clear();
        }
        return records;
    }

    /**
     * Writes the whole map to currentFile, replacing its contents. Every caller holds the
     * service's monitor, so the map cannot change mid-write.
     */
    private void save() {
        try {
            JSONObject saved = new JSONObject();
            for (Map.Entry<String, CacheItem> record : items.entrySet()) {
                CacheItem item = record.getValue();
                saved.put(record.getKey(), new JSONObject().put("fileName", item.fileName)
                        .put("permanent", item.permanent).put("state", item.state.name())
                        .put("playbackPosition", item.playbackPosition));
            }
            try (FileOutputStream out = openFileOutput(currentFile, Context.MODE_PRIVATE)) {
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            // A failed write leaves the records in memory only, until a later save succeeds.
            e.printStackTrace();
        }
    }
}
