package com.jalnobex.boda;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name, a web address or a live stream address,
 * told apart by type.
 */
public class AudioItem implements Parcelable {
    /**
     * The track-type strings of the resource arrays ("asset", "url", "stream") map to these by
     * name, ignoring case; any other string is a plain FILE.
     */
    public enum Type {
        FILE, ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromString(String s) {
            for (Type t : values()) {
                if (t.name().equalsIgnoreCase(s)) {
                    return t;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    String uri;
    String title;
    String description;
    String album = "";
    String artist = "";
    String year = "";
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the address and drops trailing slashes, so "http://a/b/" and " http://a/b" compare
     * equal.
     */
    static String normalizeUri(String uri) {
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * The same track: both null, or both with the same normalised address, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    boolean isWebUrl() {
        String s = uri == null ? "" : uri.toLowerCase();
        return s.startsWith("http://") || s.startsWith("https://");
    }

    boolean isDownloadable() {
        return isWebUrl() && !type.isLiveStream();
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * The asset's name under the playlist's folder when it has one: folder "music" and uri "a.mp3"
     * give "music/a.mp3".
     */
    String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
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
