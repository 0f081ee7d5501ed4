/*
 * Runs the metadata tasks and loaders against Robolectric's media retriever shadow and small HTTP
 * servers from Device. Every callback adds what it gets to one list, in arrival order. await()
 * blocks on a task's background work, then idles the main looper, so the result is in the list
 * before it is read. The Shoutcast cases cover a parsed status page and three kinds of failure;
 * the tag cases cover an asset at an offset, a local file and a missing file.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    /**
     * Shared by all callbacks of one test, so the indexes in the assertions follow delivery order.
     */
    private final List<Object> results = new ArrayList<>();
    /** Waits for the background part, then delivers the result on the main thread. */
    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        // get() returns once the background work is done, but the result is posted to the main
        // looper; without the idle the callback would not have run yet.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records a success as the info object and a failure as "url code", so both land in the same
     * list.
     */
    private final ShoutcastInfoDownloader.DownloadCallback downloadCallback =
            new ShoutcastInfoDownloader.DownloadCallback() {
                @Override
                public void onInfoDownloaded(ShoutcastInfo info) {
                    results.add(info);
                }

                @Override
                public void onError(String url, int errorCode) {
                    results.add(url + " " + errorCode);
                }
            };

    private final InfoCallback infoCallback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Test
    public void parsesTheStreamServersStatusPage() throws Exception {
        // The test expects 12 current listeners, status 1, 40 peak, 100 max, 9 unique and bitrate
        // 128. It also expects everything after the sixth comma as the title, so "Song, live"
        // keeps its comma.
        String url = Device.serveStatusPage("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");
        await(new ShoutcastMetadataTask(new MetadataLoaderMetadataTaskCallback() {
            @Override
            public void onPostExecute(ShoutcastInfo info) {
                results.add(info);
            }
        }).execute(url));
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals("Artist - Song, live", info.getSongTitle());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void aFailedDownloadGivesItsErrorCodeThenTheEmptyInfo() throws Exception {
        String noServer;
        // The socket is closed at the end of this block, so nothing listens on that port when the
        // task connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            noServer = "http://localhost:" + closed.getLocalPort() + "/stream";
        }
        String badPage = Device.serveStatusPage("<html><body>Not found</body></html>");
        // With a null page the server has no handler for /7.html at all, unlike badPage, which
        // answers with a page that lacks the fields.
        String noStatusPage = Device.serveStatusPage(null);
        await(new ShoutcastMetadataTask(downloadCallback).execute(noServer));
        await(new ShoutcastMetadataTask(downloadCallback).execute(badPage));
        await(new ShoutcastMetadataTask(downloadCallback).execute(noStatusPage));
        // Each failure adds two results, the error first and then the empty info. The codes are -1
        // for no server, -3 for a bad page and -2 for a missing page.
        assertEquals(noServer + " -1", results.get(0));
        assertEquals(badPage + " -3", results.get(2));
        assertEquals(noStatusPage + " -2", results.get(4));
        for (int i = 1; i < 6; i += 2) {
            // assertSame requires the one shared empty instance, not an equal copy.
            assertSame(ShoutcastInfo.empty(), results.get(i));
        }
    }

    private File tempFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            // 16 bytes, so the slice at offset 4 with length 8 lies inside the file.
            out.write(new byte[16]);
        }
        return file;
    }

    @Test
    public void readsAnAssetsTagsAtItsOffset() throws Exception {
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(tempFile(), ParcelFileDescriptor.MODE_READ_ONLY), 4, 8);
        // The tags are keyed by descriptor, offset 4 and length 8, so they are found only if the
        // task reads the asset at its own offset and length.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 4, 8);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        await(new AssetMetadataTask(infoCallback).execute(asset));
        TrackInfo trackInfo = (TrackInfo) results.get(0);
        assertEquals("Artist", trackInfo.artist);
        assertEquals("Album", trackInfo.album);
        assertEquals("1999", trackInfo.year);
    }

    @Test
    public void readsALocalFilesTags() throws Exception {
        String path = tempFile().getPath();
        // Local tags are keyed by the path string, and no album is added, so album must come back
        // null.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        await(new LocalMetadataLoader(infoCallback).execute(path));
        TrackInfo trackInfo = (TrackInfo) results.get(0);
        assertEquals("Artist", trackInfo.artist);
        assertNull(trackInfo.album);
        assertEquals("2001", trackInfo.year);
    }

    @Test
    public void aMissingFileGivesNoTags() throws Exception {
        String path = new File(System.getProperty("java.io.tmpdir"), "missing-track.mp3").getPath();
        // The device's retriever throws this for a path that does not exist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException(path + " does not exist"));
        // The same missing path goes to two callbacks: InfoCallback receives null, and the
        // Shoutcast-style callback receives the empty info. A size of 2 shows each callback was
        // called once.
        await(new LocalMetadataLoader(infoCallback).execute(path));
        await(new LocalMetadataLoader(new MetadataLoaderMetadataTaskCallback() {
            @Override
            public void onPostExecute(ShoutcastInfo info) {
                results.add(info);
            }
        }).execute(path));
        assertEquals(2, results.size());
        assertNull(results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }
}
