package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String NAME = "com.solvovia.populer.offline.SetRingtoneService.";

    @Test
    public void copiesTheTrackAndMakesItTheSoundOrReportsAnError() throws Exception {
        Device device = new Device();
        final List<String> received = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(NAME + "RINGTONE_SET");
        filter.addAction(NAME + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction().substring(NAME.length()));
            }
        }, filter);
        File track = new File(device.app.getCacheDir(), "bell.wav");
        Files.write(track.toPath(), "ring".getBytes("UTF-8"));

        setSound(device, track.getPath(), RingtoneManager.TYPE_NOTIFICATION);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "bell.wav").getPath(), sound.getPath());
        assertEquals("ring", new String(Files.readAllBytes(new File(sound.getPath()).toPath()), "UTF-8"));

        setSound(device, new File(device.app.getCacheDir(), "gone.wav").getPath(), RingtoneManager.TYPE_ALARM);
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/songs/remote.wav", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("remote".getBytes("UTF-8"));
            exchange.close();
        });
        server.start();
        setSound(device, "http://localhost:" + server.getAddress().getPort() + "/songs/remote.wav",
                AudioItem.Type.URL, RingtoneManager.TYPE_RINGTONE);
        server.stop(0);
        sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "remote.wav").getPath(), sound.getPath());
        assertEquals("remote", new String(Files.readAllBytes(new File(sound.getPath()).toPath()), "UTF-8"));
        assertEquals(List.of("RINGTONE_SET", "ERROR", "RINGTONE_SET"), received);
    }

    /** What a screen's "set as" menu item does. */
    private static void setSound(Device device, String file, int type) {
        setSound(device, file, AudioItem.Type.FILE, type);
    }

    private static void setSound(Device device, String uri, AudioItem.Type trackType, int type) {
        Intent intent = new Intent(device.app, SetRingtoneService.class);
        intent.putExtra(NAME + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", trackType));
        intent.putExtra(NAME + "AUDIO_FOLDER", "Audio1/playlist");
        intent.putExtra(NAME + "RINGTONE_TYPE", type);
        device.app.startService(intent);
        device.run();
    }
}
