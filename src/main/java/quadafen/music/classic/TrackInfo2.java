/*
 * Holds metadata for one track, linked to the TrackInfoTask passed in. Every string field starts
 * empty and items starts as an empty list, so a fresh instance returns empty strings rather than
 * null.
 */
package quadafen.music.classic;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo2 {
    final TrackInfoTask catalog;
    String title;
    String artist;
    String album;
    String genre;
    List items;
    String year = "";

    private TrackInfo2(TrackInfoTask catalog) {
        this.catalog = catalog;
        title = "";
        artist = "";
        album = "";
        genre = "";
        items = new ArrayList();
    }

    /**
     * The byte argument is ignored, and this constructor only forwards to the private one.
     */
    TrackInfo2(TrackInfoTask catalog, byte unused) {
        this(catalog);
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
