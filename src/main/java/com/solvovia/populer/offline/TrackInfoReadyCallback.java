package com.solvovia.populer.offline;

final class TrackInfoReadyCallback implements
  com.solvovia.populer.offline.InfoCallback {
  final Audio543065 activity;
  final com.solvovia.populer.offline.AudioItem item;

  TrackInfoReadyCallback(Audio543065 activity
    , AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final com.solvovia.populer.offline.TrackInfo trackInfo) {
    // The dialog and the delayed show are dismissed first, so the pending runnable cannot show a
    // second, empty info dialog.
    activity.removeDialog(3);
    activity.onTrackInfoReady();
    activity.trackInfoTitle = item.title;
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
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
