package com.solvovia.populer.offline;

/**
 * Fills the track info fields from the lookup result, then shows dialog 2 in place of dialog 3.
 */
final class TrackInfoMetadataCallback implements InfoCallback {
    final AudioItem item;
    final Audio543094 this$0;

    TrackInfoMetadataCallback(Audio543094 audio543094_1, AudioItem audioItem) {
        this$0 = audio543094_1;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        this$0.onTrackInfoReady();
        this$0.trackTitle = item.title;
        // With a null result the text fields are set to empty strings, not null, so the dialog
        // still shows the title and description.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Shoutcast info is always cleared here, because this path is for lookups that do not use
        // Shoutcast.
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
