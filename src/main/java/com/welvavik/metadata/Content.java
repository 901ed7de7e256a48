/*
 * Base model of one media item: subclasses supply raw fields through the abstract getters, and the
 * concrete methods derive an id, a short title, a scaled rating and a fallback image path from
 * them.
 */
package com.welvavik.metadata;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public abstract class Content {

    @Deprecated
    public enum Type {
        Movie,
        TvShow,
        Music,
        Metadata,
    };

    public enum ImageType {
        Poster,
        Thumbnail,
        Coverart,
        Trailerart,
    }

    public abstract String getDescription();
    public abstract long getDuration();
    public abstract String[] getGenres();
    public abstract String getImagePath(ImageType type);
    public abstract String getMpaaRating();
    public abstract int getRatingInPercent();
    public abstract Date getReleaseDate();
    @Deprecated
    public abstract Type getType();
    public abstract Uri getTrailerUri();

    /**
     * Requires getUri to return a non-null URI unless a subclass overrides this.
     */
    public String getId() {
        return getUri().toString();
    }

    public abstract Uri getUri();
    public abstract String getTitle();

    /**
     * Takes up to the first three characters, upper-cased: "Up" gives "UP", "Avatar" gives "AVA".
     */
    public String getShortTitle() {
        String title = getTitle();
        return (title != null) ? title.substring(0, Math.min(3, title.length())).toUpperCase() : null;
    }

    /**
     * Multiplies in int, then divides as float: 85 percent on a scale of 5 gives 425 / 100.0 =
     * 4.25.
     */
    public float getRating(int scale) {
        return getRatingInPercent() * scale / 100.0f;
    }

    public String getPosterPath() { return getImagePath(ImageType.Poster); }
    public String getThumbnailPath() { return getImagePath(ImageType.Thumbnail); }
    public String getCoverartPath() { return getImagePath(ImageType.Coverart); }
    public String getTrailerartPath() { return getImagePath(ImageType.Trailerart); }

    /**
     * Tries the types in the given order and returns the first path that is neither null nor
     * empty, else null. A call with one argument resolves to the abstract overload, not to this
     * one.
     */
    public String getImagePath(ImageType... types) {
        String imagePath = null;

        for (ImageType type: types) {
            imagePath = getImagePath(type);
            if ((imagePath != null) && !imagePath.isEmpty()) {
                return imagePath;
            }
        }

        return null;
    }

    public float getImageRatio(ImageType type) { return 1.0f; }

    public List<Content> getRelatedContents() { return new ArrayList<>(); }

    public JSONObject toJSON() {
        return null;
    }
}
