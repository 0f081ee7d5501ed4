/*
 * Shows the track info dialog for an item using only its title and description, with the artist,
 * album, year and Shoutcast fields set to empty strings. It removes dialog 3 and prepares the
 * dialog before filling and applying the fields, then flags that track info is showing and shows
 * dialog 2.
 */
package com.solvovia.populer.offline;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio543065 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audio543065 activity,
                        AudioItem item) {
    this.activity = activity;
    this.item     = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.onTrackInfoReady();
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
