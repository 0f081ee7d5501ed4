package com.solvovia.populer.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for Start and the tests: it registers the shipped tracks with the
 * MediaPlayer shadow (each track plays for TRACK_MILLIS), runs the services that the app starts
 * and binds, and runs the main thread.
 */
final class Device {
    static final int TRACK_MILLIS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private int startId;

    Device() throws IOException {
        // Assets share one file, so their place in it names them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        addAssetTracks(app.getAssets(), "");
        addTrack(DataSource.toDataSource("http://localhost:8000/stream"));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    private static void addAssetTracks(AssetManager assets, String folder) throws IOException {
        for (String name : assets.list(folder)) {
            String path = folder.isEmpty() ? name : folder + "/" + name;
            if (path.endsWith(".wav")) {
                try (AssetFileDescriptor afd = assets.openFd(path)) {
                    addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
                }
            } else {
                addAssetTracks(assets, path);
            }
        }
    }

    static void addTrack(DataSource source) {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    }

    /**
     * Taps the launcher entry that starts the named screen, and starts that screen.
     */
    Activity open(LauncherActivity launcher, String screen) throws ClassNotFoundException {
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            if (intent.getComponent().getClassName().endsWith("." + screen)) {
                return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            }
        }
        throw new IllegalArgumentException("No screen " + screen);
    }

    /**
     * Taps a row of the screen's track list.
     */
    void tapTrack(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        run();
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    /**
     * Starts an activity as the system would for the intent, then runs until things settle.
     */
    <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        run();
        return activity;
    }

    /**
     * Runs the main thread and every service start that the app asked for, until none is left.
     */
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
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
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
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
