package com.solvovia.populer.offline;

/**
 * Downloads a live stream's info from its server's status page; execute it with the stream URL.
 * A MetadataLoaderMetadataTaskCallback gets the info, or ShoutcastInfo.empty() on failure. A
 * DownloadCallback gets the info, or on failure onError(streamUrl, errorCode) and then
 * ShoutcastInfo.empty().
 */
final class ShoutcastMetadataTask extends MetadataTask<String> {
    /**
     * Exactly one of listener and callback is non-null, fixed by the constructor used.
     */
    private final MetadataLoaderMetadataTaskCallback listener;
    private final ShoutcastInfoDownloader.DownloadCallback callback;
    private final ShoutcastInfoDownloader downloader = new ShoutcastInfoDownloader();
    private String streamUrl;
    private ShoutcastInfo info;

    ShoutcastMetadataTask(MetadataLoaderMetadataTaskCallback listener) {
        this.listener = listener;
        this.callback = null;
    }

    ShoutcastMetadataTask(ShoutcastInfoDownloader.DownloadCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        // Only the first URL is used.
        streamUrl = urls[0];
        info = downloader.download(streamUrl);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // The listener gets only the info; the error code reaches only a DownloadCallback.
        if (callback == null) {
            listener.onPostExecute(info);
            return;
        }
        // onError comes before onInfoDownloaded, as DownloadCallback promises.
        if (downloader.errorCode != 0) {
            callback.onError(streamUrl, downloader.errorCode);
        }
        callback.onInfoDownloaded(info);
    }
}
