/*
 * Handles each request on the IntentService worker thread, one at a time: it reads the item,
 * folder and sound-type extras, picks the public folder, copies the track there, sets the copy as
 * the default and broadcasts the outcome. The result starts as the error action and changes only
 * once the default is set, so an IOException at any step sends the error broadcast.
 */
package com.solvovia.populer.offline;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: it copies the track (an asset,
 * a local file or a network file) to the shared folder for that kind of sound and makes the copy
 * the default. It tells the screens how that went through a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.solvovia.populer.offline.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.solvovia.populer.offline.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.solvovia.populer.offline.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.solvovia.populer.offline.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.solvovia.populer.offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The simple class name becomes the worker thread's name.
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_ERROR;
        try {
            // TYPE_ALARM maps to the Alarms folder and TYPE_NOTIFICATION to Notifications; every
            // other type, including the default, maps to Ringtones.
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // The result of mkdirs is ignored; if the folder is missing, opening the output file
            // throws, and the error broadcast is sent.
            directory.mkdirs();
            // Network items are named by the URL's last path segment and other items by the last
            // part of their path, so "songs/a.mp3" gives "a.mp3". A copy with the same name
            // replaces the earlier one.
            File sound = new File(directory, item.isDownloadable() ? Uri.parse(item.uri).getLastPathSegment()
                    : new File(item.uri).getName());
            // Assets are opened relative to the playlist folder. Both streams close even when the
            // copy fails.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                    : item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
                    OutputStream out = new FileOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(sound));
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Receivers' filters must list CATEGORY_DEFAULT to match this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
