/*
 * Settable implementation of the content model: each abstract getter is backed by a private field
 * filled through a matching setter, with one image path field per ImageType. Related contents live
 * in one list created at construction and handed out directly.
 */
package com.welvavik.metadata;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class MutableContent extends Content {

    private String mId;
    private Uri mUri, mTrailerUri;
    private String mTitle, mDescription, mThumbnailPath, mPosterPath, mCoverartPath, mTrailerartPath, mMpaaRating;
    private Type mType;
    private long mDuration;
    private int mRating;
    private ArrayList<String> mGenres;
    private Date mReleaseDate;
    private ArrayList<Content> mRelatedContent;

    public MutableContent() {
        mRelatedContent = new ArrayList<>();
    }

    /**
     * An explicit id wins; without one, the id falls back to the URI string.
     */
    public String getId() {
        return (mId != null) ? mId : super.getId();
    }

    public void setId(String id) {
        mId = id;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        this.mUri = uri;
    }

    public Uri getTrailerUri() { return mTrailerUri; }

    public void setTrailerUri(Uri uri) {
        mTrailerUri = uri;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    /**
     * Stored as given with no range check; Content.getRating treats it as a percent.
     */
    public int getRatingInPercent() {
        return mRating;
    }

    public void setRatingInPercent(int rating) {
        this.mRating = rating;
    }

    /**
     * Returns a fresh array on each call, empty if setGenres was never called, so callers cannot
     * change the stored list through it.
     */
    public String[] getGenres() {
        return (mGenres != null) ? mGenres.toArray(new String[mGenres.size()]) : new String[0] ;
    }

    /**
     * Replaces rather than appends: earlier genres are cleared first, and calling with no
     * arguments leaves an empty list.
     */
    public void setGenres(String... genres) {
        if (mGenres == null) {
            mGenres = new ArrayList<>();
        } else {
            mGenres.clear();
        }

        for (String s: genres)
            mGenres.add(s);
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        this.mType = type;
    }

    public Date getReleaseDate() {
        return mReleaseDate;
    }

    public void setReleaseDate(Date date) {
        this.mReleaseDate = date;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public String getMpaaRating() { return mMpaaRating; }

    public void setMpaaRating(String mpaa) { this.mMpaaRating = mpaa; }

    public String getImagePath(ImageType type) {
        String imagePath;

        switch (type) {
            case Thumbnail: imagePath = mThumbnailPath; break;
            case Coverart: imagePath = mCoverartPath; break;
            case Poster: imagePath = mPosterPath; break;
            case Trailerart: imagePath = mTrailerartPath; break;
            default: imagePath = null; break;
        }

        return imagePath;
    }

    public void setImagePath(ImageType type, String path) {
        // A null path clears the slot, while an empty string is ignored and the old value is kept:
        // setting Poster to "a.jpg" and then "" leaves "a.jpg"; a later null clears it.
        if (path == null || !path.isEmpty()) {
            switch (type) {
                case Thumbnail: mThumbnailPath = path; break;
                case Coverart: mCoverartPath = path; break;
                case Poster: mPosterPath = path; break;
                case Trailerart: mTrailerartPath = path; break;
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by callers show up in this content.
     */
    public List<Content> getRelatedContents() {
        return mRelatedContent;
    }

    public void addReleatedContents(Content... contents) {
        for (Content c: contents) {
            mRelatedContent.add(c);
        }
    }
}
