/*
 * Passes downloaded Shoutcast info to the activity for display. On error it records the failing
 * URL on the activity only for error codes -3 and -1, and it ignores any other code.
 */
package com.solvovia.populer.offline;

final class ShowTrackInfoCallback
  implements ShoutcastInfoDownloader.DownloadCallback {
  final Audio543065 activity;
  final AudioItem item;

  ShowTrackInfoCallback(Audio543065 activity
    , AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoDownloaded(final ShoutcastInfo shoutcastInfo) {
    activity.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(final String url, final int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      activity.lastFailedUrl = url;
    }
  }
}
