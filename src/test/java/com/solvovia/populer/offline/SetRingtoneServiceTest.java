/*
 * Starts SetRingtoneService three times, each with a track, a folder and a sound type. It records
 * the RINGTONE_SET and ERROR broadcasts in order. For each success it checks that the system
 * default for that type points at a copy in the public folder for that type. The three cases are a
 * local file, a file that does not exist, and a URL served on this machine.
 */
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Serves as the prefix for both the extra keys and the broadcast actions.
     */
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
                // Keeps only the part after NAME, e.g. "ERROR".
                received.add(intent.getAction().substring(NAME.length()));
            }
        }, filter);
        File track = new File(device.app.getCacheDir(), "bell.wav");
        Files.write(track.toPath(), "ring".getBytes("UTF-8"));

        setSound(device, track.getPath(), AudioItem.Type.FILE, RingtoneManager.TYPE_NOTIFICATION);
        assertSound(device, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "bell.wav", "ring");

        // gone.wav is never written, so this run fails.
        setSound(device, new File(device.app.getCacheDir(), "gone.wav").getPath(), AudioItem.Type.FILE,
                RingtoneManager.TYPE_ALARM);
        // The failed run leaves the alarm default unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));

        // The served base address plus the path makes the track's URL.
        setSound(device, Device.serve("/songs/remote.wav", "remote") + "/songs/remote.wav", AudioItem.Type.URL,
                RingtoneManager.TYPE_RINGTONE);
        // The copy is named after the URL's last path segment.
        assertSound(device, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "remote.wav", "remote");
        // The three entries follow the order of the three runs, with the middle one failing.
        assertEquals(List.of("RINGTONE_SET", "ERROR", "RINGTONE_SET"), received);
    }

    /** The sound of that type is a copy of the track, with its name and text, in the shared folder. */
    private static void assertSound(Device device, int type, String folder, String name, String text) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        // Compares only the path, not the URI's scheme.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(folder), name).getPath(), sound.getPath());
        // Reads the copy back to check its bytes match the source.
        assertEquals(text, new String(Files.readAllBytes(new File(sound.getPath()).toPath()), "UTF-8"));
    }

    /** What a screen's "set as" menu item does. */
    private static void setSound(Device device, String uri, AudioItem.Type trackType, int type) {
        Intent intent = new Intent(device.app, SetRingtoneService.class);
        intent.putExtra(NAME + "AUDIO_ITEM", new AudioItem(uri, "Bell", "", trackType));
        intent.putExtra(NAME + "AUDIO_FOLDER", "Audio1/playlist");
        intent.putExtra(NAME + "RINGTONE_TYPE", type);
        device.app.startService(intent);
        // Lets the service's work finish before the caller asserts.
        device.run();
    }
}
