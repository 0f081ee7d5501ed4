package com.solvovia.populer.offline;

/**
 * A live stream's info, as its Shoutcast server's status page gives it.
 */
final class ShoutcastInfo {

    /**
     * The one "no stream info" instance. The screens compare it by identity.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 0 when the stream is offline, otherwise online.
     */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the status page.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Every call returns the same object, so a zero-filled ShoutcastInfo made elsewhere would not
     * pass the identity check.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; "" when there is none, never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
