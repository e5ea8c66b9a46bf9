/*
 * Holds the fields of one playlist track and carries them between components as a Parcelable.
 * equals compares every field, while hashCode uses only the uri, which keeps equal items with
 * equal hashes. sameTrack is a looser test that compares only the uris, after trimming them,
 * dropping trailing slashes and ignoring case.
 */
package com.mivorio.dev230101.app214369;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path (under the playlist's folder), a file path
 * or a URL, as the type says.
 */
public class AudioItem implements Parcelable {
    /**
     * The fields are package-visible and mutable, so changing the instance returned by empty()
     * changes it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    /**
     * artist, album and year are left null here and set afterwards, as the parcel creator does.
     */
    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item with no sound, standing for "no track".
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trimmed and without a trailing slash; "" for null.
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both items name the same sound, whatever the spelling of their uris.
     */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null item or a null uri never matches, even against itself.
        return (a != null) && (b != null) && (a.uri != null) && (b.uri != null)
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    final boolean isAsset() {
        return type == TrackType.ASSET;
    }

    final boolean isUrl() {
        return type == TrackType.URL;
    }

    /**
     * Downloadable URLs and live streams.
     */
    final boolean isRemote() {
        // AudioService.isStreaming relies on this to tell remote tracks from assets and files.
        return (type == TrackType.URL) || (type == TrackType.STREAM);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.equal(uri, other.uri) && EqualityUtils.equal(title, other.title)
                && EqualityUtils.equal(description, other.description) && EqualityUtils.equal(artist, other.artist)
                && EqualityUtils.equal(album, other.album) && EqualityUtils.equal(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null to be parcelled; it travels as the enum name and is turned back by
        // valueOf.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type is passed as null and filled in after the three optional strings, keeping the
            // read order equal to the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
