/*
 * Hosts a PlaylistAdapter in a bare activity whose RecyclerView uses a linear layout, then checks
 * how rows are bound and where taps and long presses go. Host records clicks, context-menu fills
 * and menu choices as strings in one list, so their order can be asserted. setUp builds a
 * three-track asset playlist, and each test hands it to the adapter before reading rows.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /** Hosts the list as a screen does, and keeps what reaches its listeners. */
    public static class Host extends Activity
            implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
        /**
         * Entries read "click N", "menu N" or "selected group/id".
         */
        final List<String> calls = new ArrayList<String>();
        RecyclerView recycler;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            setContentView(recycler);
        }

        @Override
        public void onPlaylistItemClick(int position) {
            calls.add("click " + position);
        }

        @Override
        public void populateContextMenu(ContextMenu menu, int position) {
            calls.add("menu " + position);
            // Group 6 with the row position as the item id, so the choice reported later names the
            // row that was long-pressed.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            calls.add("selected " + item.getGroupId() + "/" + item.getItemId());
            return true;
        }
    }

    private Host host;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(Host.class);
        playlist = new Playlist.PlaylistBuilder("Test/playlist", "Test")
                .addTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "Alpha", "Beta", "Gamma" },
                        new String[] { "first", "second", "third" }, new String[] { "asset", "asset", "asset" })
                .build();
        // The host serves as context and as both listeners. No playlist is set yet.
        host.recycler.setAdapter(new PlaylistAdapter(host, host, host, null, R.layout.audio_list_row_audio543061));
    }

    private View row(int position) {
        // Idling lets the RecyclerView lay out pending rows; otherwise the view holder lookup can
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        return host.recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void bindsTheRowsAndMarksTheCurrentTrack() {
        // The current index is set before the playlist reaches the adapter, so binding already
        // marks row 1.
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = (PlaylistAdapter)host.recycler.getAdapter();
        adapter.setPlaylist(playlist);
        assertEquals(3, adapter.getItemCount());
        assertEquals("Gamma", ((AudioItem)adapter.getItem(2)).title);
        View row = row(1);
        // The title and description come from the second and third arrays at the same index: row 1
        // gives "Beta" and "second".
        assertEquals("Beta", ((TextView)row.findViewById(R.id.title)).getText().toString());
        assertEquals("second", ((TextView)row.findViewById(R.id.description)).getText().toString());
        assertTrue(row.isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void tapAndLongPressReachTheListenersAndTheActivity() {
        ((PlaylistAdapter)host.recycler.getAdapter()).setPlaylist(playlist);
        row(2).performClick();
        // A long click returns true only when something handled it.
        assertTrue(row(1).performLongClick());
        // The menu that the listener filled opens; choosing its item reaches the activity.
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        // The first entry is the one Host added for row 1.
        shadowOf(menu.getListView()).performItemClick(0);
        assertEquals(List.of("click 2", "menu 1", "selected 6/1"), host.calls);
    }
}
