package com.solvovia.populer.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads the Shoutcast v1 status page of a stream's server, {@code <scheme>://<host>:<port>/7.html},
 * and reads the stream info from it. The page's body is
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE};
 * the song title may itself hold commas.
 */
final class ShoutcastInfoDownloader {

    /**
     * Receives the stream info on the main thread. On failure, onError comes first, then
     * onInfoDownloaded(ShoutcastInfo.empty()).
     */
    interface DownloadCallback {
        void onInfoDownloaded(ShoutcastInfo info);

        /**
         * @param url the stream URL
         * @param errorCode -1: the page could not be fetched; -2: the server answered with an
         *                  HTTP error status; -3: the page is not a status page
         */
        void onError(String url, int errorCode);
    }

    /**
     * 0, or the error code of the last download.
     */
    int errorCode;

    /**
     * Downloads and reads the status page of the stream's server. On failure it sets errorCode
     * and returns ShoutcastInfo.empty().
     */
    ShoutcastInfo download(String streamUrl) {
        // Reset first, so a downloader used again never reports the previous download's failure.
        errorCode = 0;
        String page;
        try {
            URL stream = new URL(streamUrl);
            // Only the scheme, host and port of the stream URL are kept; its path and query are
            // dropped. With no port in the URL, getPort() is -1 and the new URL uses the scheme's
            // default port.
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Shoutcast v1 servers give the status page to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any status but 200 counts as an HTTP error, and the body is then not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -2;
                    return ShoutcastInfo.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs on the early return and when reading throws, as well as on success.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Covers a malformed stream URL, a failed connection and a failed read alike.
            errorCode = -1;
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = -3;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    /**
     * The info in a status page, or null when the page is not one.
     */
    private static ShoutcastInfo parse(String page) {
        // Tags are found case-insensitively in the lower-cased copy, but the text is cut from the
        // original page.
        String lowerCase = page.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        // When start is -1 this searches from 0, but the check below still rejects the page.
        int end = lowerCase.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 splits only at the first six commas, so the title keeps its own:
        // "5,1,9,32,4,128,A, B" gives a title of "A, B". The title is not trimmed.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // Each number is trimmed first. An empty or non-integer field means the page is not a
            // status page.
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is always decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
