/*
 * Describes one playlist track by uri, title, description and kind, with tag fields that are
 * filled in later. For playback, a track's identity is isSameAs on uri, title and type, not object
 * identity, so a reloaded list's copy of a track still matches. writeToParcel and CREATOR must
 * keep the same field order.
 */
package com.ixlerel.dev5820.app747038;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or a URL.
 * Items travel in intents and saved instance state as Parcelables.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, named in lower case in the screens' track type arrays.
     */
    enum TrackType {
        /** A file in the app's assets, under the playlist folder. */
        ASSET,
        /** A remote audio file, which can be downloaded to the cache. */
        URL,
        /** A live stream. */
        STREAM,
        /** A playlist file (M3U) that the expander replaces with the tracks it lists. */
        M3U;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Every field is null, type included, so none of the type tests hold for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    final String uri;
    final String title;
    final String description;
    final TrackType type;
    /** Tags of the track, null while unknown. */
    String artist;
    String album;
    String year;

    AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track: it is the same as no item of a playlist.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when uri, title and type agree. Null-safe: two nulls are the
     * same, a null and an item are not.
     */
    static boolean areSame(final AudioItem first, final AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    boolean isSameAs(final AudioItem other) {
        // TextUtils.equals treats two nulls as equal. Description and tags are ignored, so a copy
        // with newly read tags still matches.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for URL tracks and streams, whose uri can be shared.
     */
    boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    boolean isDownloadable() {
        return type == TrackType.URL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type goes by name, and a null type stays null, so createFromParcel can restore it
        // with valueOf.
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    /**
     * Reads the seven strings in the order writeToParcel wrote them; changing the order on one
     * side needs the same change on the other.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel source) {
            final String uri = source.readString();
            final String title = source.readString();
            final String description = source.readString();
            final String type = source.readString();
            final AudioItem item = new AudioItem(uri, title, description,
                    type != null ? TrackType.valueOf(type) : null);
            // Tags are set after construction because the constructor takes only the final fields.
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
