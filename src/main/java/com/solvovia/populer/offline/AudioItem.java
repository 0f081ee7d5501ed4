package com.solvovia.populer.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is a file name in the playlist's asset folder, a local file
 * path or a URL, as its type says.
 */
public class AudioItem implements Parcelable {
    /**
     * Track types, by the words that the track types arrays use.
     */
    public enum Type {
        ASSET("asset"), FILE("file"), URL("url"), STREAM("stream"), PLAYLIST("playlist");

        final String word;

        Type(String word) {
            this.word = word;
        }

        /**
         * Unknown words are taken as assets, the usual case.
         */
        static Type fromWord(String word) {
            for (Type type : values()) {
                // Matching ignores case, so "URL" and "url" are the same.
                if (type.word.equalsIgnoreCase(word)) {
                    return type;
                }
            }
            // A null word also ends up here.
            return ASSET;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no track".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only remote files can be downloaded; a live stream never ends.
     */
    boolean isDownloadable() {
        // STREAM is left out.
        return type == Type.URL;
    }

    /**
     * Web addresses are worth sharing; asset names and local paths are not.
     */
    boolean shouldShareUrl() {
        return type == Type.URL || type == Type.STREAM;
    }

    boolean isSameTrack(AudioItem other) {
        // Both type and uri must match. A null uri matches nothing, not even itself.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same. The identity check also covers an item with a null uri.
        return first == second || (first != null && first.isSameTrack(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written by enum name, not by word, because the creator reads it back with valueOf. The
        // type must not be null.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the order of writeToParcel exactly.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
