package com.solvovia.populer.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, and does what a device and a person would do:
 * {@code mvn -q test -Dtest=Start [-Dscreen=Audio543061] [-Dtap=n] [-Dshot=file.png]}.
 * It prints the texts on screen; with -Dscreen it opens that screen from the launcher, with -Dtap
 * it taps that track and prints the track list and the now-playing text, and with -Dshot it saves
 * a picture of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.setupActivity(LauncherActivity.class);
        // Runs work that setup posted to the main thread, so the screen is complete before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String screen = System.getProperty("screen");
        if (screen != null) {
            Device device = new Device();
            shown = device.open((LauncherActivity) shown, screen);
            String tap = System.getProperty("tap");
            if (tap != null) {
                // A tap value that is not a whole number throws here.
                device.tapTrack(shown, Integer.parseInt(tap));
                RecyclerView recycler = (RecyclerView) shown.findViewById(R.id.recycler);
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                System.out.println("== Tracks");
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    // Every row must be laid out on screen; a row without a view holder gives null
                    // here.
                    boolean current = recycler.findViewHolderForAdapterPosition(i).itemView.isActivated();
                    System.out.println((current ? "> " : "  ") + i + " " + ((AudioItem) adapter.getItem(i)).title);
                }
                System.out.println("== Now playing: " + ((TextView) shown.findViewById(R.id.track_title)).getText());
            }
        }
        System.out.println("== " + shown.getClass().getSimpleName());
        printTexts(shown.getWindow().getDecorView());
        String shot = System.getProperty("shot");
        if (shot != null) {
            save(shown.getWindow().getDecorView(), shot);
        }
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void save(View view, String file) throws Exception {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        // Drawing real pixels needs the native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
