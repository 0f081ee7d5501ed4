package com.solvovia.populer.offline;

/**
 * Receives a metadata task's stream info on the main thread: ShoutcastInfo.empty() when there is
 * none (a file, or a failed download).
 */
interface MetadataLoaderMetadataTaskCallback {
    /**
     * A cancelled task never calls this, as AsyncTask then skips onPostExecute.
     */
    void onPostExecute(ShoutcastInfo info);
}
