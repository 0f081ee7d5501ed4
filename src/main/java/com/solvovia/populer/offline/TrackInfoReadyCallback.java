/*
 * Shows a track info lookup result in the activity's dialog. It combines the item's title and
 * description with the artist, album and year from the result, then applies them, flags that info
 * is showing and shows dialog 2.
 */
package com.solvovia.populer.offline;

final class TrackInfoReadyCallback implements
  InfoCallback {
  final Audio543065 activity;
  final AudioItem item;

  TrackInfoReadyCallback(Audio543065 activity
    , AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    // The progress dialog is removed and the pending lookup cleared first.
    activity.removeDialog(3);
    activity.onTrackInfoReady();
    activity.trackInfoTitle = item.title;
    // A null result sets the artist, album and year to empty strings, so values from an earlier
    // item never remain.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    // Here the dialog is prepared after the fields are applied, which is the reverse of the order
    // in ShowTrackInfoRunnable.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
