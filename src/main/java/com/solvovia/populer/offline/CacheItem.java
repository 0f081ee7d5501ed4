package com.solvovia.populer.offline;

/**
 * The cache's record of one track: the file it was downloaded to, whether that file is kept, what
 * the track is doing, and where its playback was left.
 */
public class CacheItem {
    enum CacheState { NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    boolean permanent;
    String fileName;
    /**
     * Volatile because the download thread reads it in its copy loop without the lock.
     */
    volatile CacheState state = CacheState.NONE;
    int playbackPosition;
}
