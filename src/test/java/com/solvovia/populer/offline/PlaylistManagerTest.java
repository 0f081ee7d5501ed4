/*
 * Runs each of five screens' playlist managers through their intents and checks what comes back.
 * The manager class for a screen is found by reflection, and its static current playlist is read
 * and set through call(). Every broadcast the manager sends is recorded in order in received, and
 * status() reads the STATUS value the manager keeps in shared preferences. Each test sets up the
 * current playlist first, then starts the service, then calls device.run() before it asserts
 * anything.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Each screen's playlist manager, driven as its screen drives it: intents in, broadcasts, status
 * and files out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are the same for every screen, while action and broadcast names are built from
     * the per-screen prefix.
     */
    private static final String EXTRA = "com.solvovia.populer.offline.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row becomes one constructor argument, and "{0}" labels each run with the screen's
        // name.
        return Arrays.asList(new Object[][] {{"Audio543061"}, {"Audio543065"}, {"Audio543076"},
                {"Audio543094"}, {"Audio543101"}});
    }

    private final String screen;
    private final String prefix;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one. Entries
     * look like "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> received = new ArrayList<String>();
    private Device device;

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
        // For "Audio543061" this gives
        // "com.solvovia.populer.offline.Audio543061.PlaylistManager.", and status() strips the
        // trailing dot.
        prefix = "com.solvovia.populer.offline." + screen + ".PlaylistManager.";
        file = screen + "_playlist.json";
    }

    @Before
    public void listen() throws Exception {
        device = new Device();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action from the manager is ignored.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // An intent that carries the default category matches only if the filter lists that
        // category as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Drops the prefix and "broadcast.", so the full action becomes e.g.
                // "PLAYLIST_LOADED", then appends " " and the status when the intent has one.
                received.add(intent.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Class<?> manager() throws Exception {
        // The class name joins screen and manager with an underscore, unlike the dotted prefix.
        return Class.forName("com.solvovia.populer.offline." + screen + "_PlaylistManager");
    }

    /**
     * Picks the first declared method whose name and argument count match, without checking
     * argument types, and throws NoSuchMethodException if none does.
     */
    private Object call(String method, Object... args) throws Exception {
        for (Method candidate : manager().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterTypes().length == args.length) {
                candidate.setAccessible(true);
                // The receiver is null, so only static methods can be called this way.
                return candidate.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private String status() {
        // The result is null if the manager has never written a status.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    private int array(String kind) {
        // Looks up arrays such as "Audio543061_track_files"; Android returns 0 when no such array
        // exists.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** Expands the screen's arrays as the screen asks for it: an empty playlist set first. */
    private Intent expandIntent(boolean save) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // substring(5) drops "Audio", leaving e.g. "543061" as the id's suffix.
        builder.id = screen + "/playlist_984455_245788_" + screen.substring(5);
        call("setCurrentPlaylist", builder.build());
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager());
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", file);
        // When true, PLAYLIST_SAVED follows PLAYLIST_EXPANDED and the file is written.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private Intent loadIntent(long maxAge) throws Exception {
        Intent intent = new Intent(prefix + "action.LOAD", null, app, manager());
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandsTheArraysIntoTracks() throws Exception {
        Intent expand = expandIntent(false);
        // The audio service plays the screen's playlist as it was before expanding.
        device.audioService.setPlaylist((Playlist) call("getCurrentPlaylist"));
        app.startService(expand);
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), received);
        assertEquals("EXPANDED", status());
        // SAVE_AFTER_EXPANDING was false, so no file may exist.
        assertFalse(app.getFileStreamPath(file).exists());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        String[] files = app.getResources().getStringArray(array("files"));
        boolean expandable = Playlist.isExpandable(app, array("types"), array("files"));
        // The playlist grows beyond the number of file entries only when the arrays are
        // expandable; PlaylistTest shows Audio543061 is expandable and Audio543065 is not.
        assertEquals(expandable, expanded.size() > files.length);
        assertEquals(files[0], expanded.getItem(0).uri);
        assertEquals(screen + "/playlist_984455_245788_" + screen.substring(5), expanded.folder);
        // Checks identity, not just equal content.
        assertSame("the service gets the expanded playlist", expanded, device.audioService.getPlaylist());
    }

    @Test
    public void savesAfterExpandingAndLoadsFreshOrStale() throws Exception {
        app.startService(expandIntent(true));
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        Playlist saved = (Playlist) call("getCurrentPlaylist");

        // The cast makes the varargs a one-element array holding null, so the one-argument setter
        // is matched. A bare null would pass a null array, and args.length would throw.
        call("setCurrentPlaylist", (Playlist) null);
        // 86400000 ms is one day, so a file written just now counts as fresh.
        app.startService(loadIntent(86400000L));
        device.run();
        // Index 2, because EXPANDED and SAVED were recorded first.
        assertEquals("PLAYLIST_LOADED", received.get(2));
        assertEquals("FRESH", status());
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.hasSameOrder(saved));

        // Waits 5 ms so the file's age is more than the 1 ms allowed next.
        Thread.sleep(5);
        app.startService(loadIntent(1L));
        device.run();
        assertEquals("PLAYLIST_NOT_LOADED STALE", received.get(3));
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        call("setCurrentPlaylist", PlaylistTest.playlist(2));
        Intent intent = new Intent(prefix + "action.SAVE", null, app, manager());
        intent.putExtra(EXTRA + "FILENAME", file);
        app.startService(intent);
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), received);
        assertEquals("SAVED", status());
        assertTrue(app.getFileStreamPath(file).length() > 0);
    }

    @Test
    public void loadWithoutAFileIsNotFoundAndOfAnotherFileAnError() throws Exception {
        // No file exists yet, so this load reports NOT_FOUND. The second load finds a file whose
        // content is not a playlist.
        app.startService(loadIntent(0L));
        device.run();
        try (FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        app.startService(loadIntent(0L));
        device.run();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"), received);
        assertEquals("ERROR_LOADING", status());
    }

    /** A cancel reaches the service on the main thread while its worker still has a load to do. */
    @Test
    public void cancelledLoadReportsCancelled() throws Exception {
        call("setCurrentPlaylist", PlaylistTest.playlist(2));
        // The service is created without startService, so the test drives onStartCommand and
        // onHandleIntent itself.
        IntentService service = (IntentService) Robolectric.buildService(manager().asSubclass(IntentService.class))
                .create().get();
        // The cancel arrives on the main thread with start id 1, before any load has run.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager()), 0, 1);
        Method onHandleIntent = manager().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Runs the load on the test thread, in the place of the worker.
        onHandleIntent.invoke(service, loadIntent(0L));
        // Idles the main looper so the broadcasts the service posted are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the cancel error is recorded, with no PLAYLIST_LOADED.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), received);
    }
}
