package com.solvovia.populer.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for Start and the tests: it registers the shipped tracks with the
 * MediaPlayer shadow (each track plays for TRACK_MILLIS), runs the services that the app starts
 * and binds, and runs the main thread.
 */
final class Device {
    /**
     * Each registered track lasts 2000 ms; screens show it as "0:02".
     */
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * One running instance per service class, as on a device; a later start reaches the same
     * instance.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    /**
     * Counts every start from 1, so a service's stopSelf id can be matched against its latest
     * start.
     */
    private int startId;
    private ActivityController<? extends Activity> controller;

    Device() throws IOException, ReflectiveOperationException {
        // The support library keeps its broadcast manager, and every receiver in it, in a static
        // field that outlives each test's application.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        // Assets share one file, so their place in it names them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers every .wav asset in every folder of the assets.
        addAssetTracks(app.getAssets(), "");
        // The stream URL that playlists use is also playable.
        addTrack(DataSource.toDataSource("http://localhost:8000/stream"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track-info lookups run at once, as a quick device would.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The one AudioService instance; every bind returns its binder, so screens and tests share
        // it.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    private static void addAssetTracks(AssetManager assets, String folder) throws IOException {
        // Any name that does not end in .wav is listed again as a folder.
        for (String name : assets.list(folder)) {
            String path = folder.isEmpty() ? name : folder + "/" + name;
            if (path.endsWith(".wav")) {
                try (AssetFileDescriptor afd = assets.openFd(path)) {
                    // With the transform above, this source is named "asset@" plus the asset's
                    // offset.
                    addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
                }
            } else {
                addAssetTracks(assets, path);
            }
        }
    }

    static void addTrack(DataSource source) {
        // Duration TRACK_MILLIS and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Taps the launcher entry that starts the named screen, and starts that screen.
     */
    Activity open(LauncherActivity launcher, String screen) throws ClassNotFoundException {
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each click records a started activity, which the next line takes off the list.
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            // The leading dot keeps a name from matching the end of a longer class name.
            if (intent.getComponent().getClassName().endsWith("." + screen)) {
                return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            }
        }
        // No launcher entry started that screen.
        throw new IllegalArgumentException("No screen " + screen);
    }

    /**
     * Taps a row of the screen's track list.
     */
    void tapTrack(Activity screen, int position) {
        row(screen, position).performClick();
        run();
    }

    static AudioItem track(Activity screen, int position) {
        return (AudioItem) adapter(screen).getItem(position);
    }

    static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    private View row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A row gets a view holder only once it is laid out, so it is scrolled to and laid out
        // before the lookup.
        recycler.scrollToPosition(position);
        run();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses a row and chooses the entry with that title from its context menu; false, with
     * the menu closed, when the menu has no such entry.
     */
    boolean contextAction(Activity screen, int position, int titleId) {
        row(screen, position).performLongClick();
        // The long press shows the context menu as the latest dialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their title text.
            if (app.getString(titleId).equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                run();
                return true;
            }
        }
        // Closed so a menu left open cannot be taken for a later dialog.
        menu.dismiss();
        return false;
    }

    /**
     * Chooses an options menu item, or an item of one of its submenus.
     */
    void menuAction(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        run();
    }

    /**
     * The options menu item as the screen's toolbar shows it.
     */
    static MenuItem menuItem(Activity screen, int itemId) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    static String text(Activity screen, int viewId) {
        return text(screen.findViewById(viewId));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Presses a button of the latest dialog, and runs.
     */
    void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be a support or a platform AlertDialog; each has its own getButton.
        Button view = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(button)
                : ((AlertDialog) dialog).getButton(button);
        view.performClick();
        run();
    }

    /**
     * Answers the screen's last permission request as a person would, through the system's path
     * back to the activity.
     */
    void answerPermission(Activity screen, boolean granted) throws ReflectiveOperationException {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // Granting in the app too lets later permission checks agree with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The result goes through the activity's own dispatch path, with the extras the system
        // would send.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(screen, request.requestCode, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        run();
    }

    /**
     * Allows or refuses this app the changing of system settings, as the settings screen would.
     */
    void allowWriteSettings(boolean allowed) {
        // A refusal is MODE_ERRORED, not MODE_IGNORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Turns the device, so that the screen is made again with its saved state. The services get
     * what the new screen asks of them at the next run().
     */
    Activity rotate() {
        // Robolectric keeps managed dialogs out of the activity's saved state, so the dialogs that
        // were showing are shown again here, as the platform does.
        List<Integer> showing = new ArrayList<Integer>();
        try {
            // ShadowActivity keeps the managed dialogs it made in this private map.
            Field dialogs = ShadowActivity.class.getDeclaredField("dialogForId");
            dialogs.setAccessible(true);
            for (Map.Entry<Integer, Dialog> dialog
                    : ((Map<Integer, Dialog>) dialogs.get(shadowOf(controller.get()))).entrySet()) {
                if (dialog.getValue().isShowing()) {
                    showing.add(dialog.getKey());
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Landscape qualifiers, so the new screen gets the resources of a turned device.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        for (int id : showing) {
            controller.get().showDialog(id);
        }
        // Only the main looper runs here; started services wait for run().
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Leaves the screen with Back.
     */
    void back() {
        controller.pause().stop().destroy();
        run();
    }

    /**
     * Gives an asset the tags that the device's decoder reads from it.
     */
    void addTags(String path, String artist, String album, String year) throws IOException {
        // The same data source that addAssetTracks builds for this asset, so the tags reach the
        // app's reads of it.
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    /**
     * Serves a Shoutcast status page (/7.html) from a server on this machine, or no page when
     * page is null, and returns the URL of a stream on that server.
     */
    static String serveStatusPage(String page) throws IOException {
        return serve("/7.html", page) + "/stream";
    }

    /**
     * Serves the text at path from a server on this machine, or nothing when text is null, and
     * returns the server's address.
     */
    static String serve(String path, String text) throws IOException {
        // Port 0 takes a free port, so every call gets its own server; a path with no context gets
        // the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        if (text != null) {
            server.createContext(path, exchange -> {
                byte[] body = text.getBytes(StandardCharsets.UTF_8);
                // The length is that of the UTF-8 bytes, not of the text.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Starts an activity as the system would for the intent, then runs until things settle.
     */
    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        run();
        return started.get();
    }

    /**
     * Runs the main thread and every service start that the app asked for, until none is left.
     */
    void run() {
        // The main looper runs first, so service starts it posts are queued before the loop looks
        // for them.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A start may post work that asks for further starts, so this goes on until none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers a start to its service, creating the service when it isn't running. An
     * IntentService works the start off on its own thread; once it has stopped itself it is
     * destroyed, as on a device.
     */
    private void start(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                services.put(type, service);
            }
            // startId is raised before each start, so the first is 1.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService handles the start on its own looper, which must be idled for
                // the work to happen.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
                // Destroyed only when its stopSelf matches the latest start, as stopSelf(startId)
                // does on a device.
                if (shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == startId) {
                    service.onDestroy();
                    services.remove(type);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
