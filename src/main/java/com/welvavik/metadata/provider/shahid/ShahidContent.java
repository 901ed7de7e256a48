/*
 * Base for the Shahid items: it holds the JSON object passed in and answers the Content getters by
 * reading keys from it on each call. Subclasses use getJson() to read their own keys and call
 * dateStringToDate for date fields. Getters with no source data return fixed values: zero rating,
 * no URIs, duration 0, an empty MPAA rating, a single "None" genre, and the TvShow type, which the
 * subclasses here do not override.
 */
package com.welvavik.metadata.provider.shahid;

import android.net.Uri;
import android.util.Log;

import com.welvavik.metadata.Content;
import com.welvavik.metadata.MutableContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public abstract class ShahidContent extends MutableContent {
    private static final String[] GENRE_NONE = new String[] { "None" };

    private JSONObject mJson;

    public ShahidContent(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJson() {
        return mJson;
    }

    /**
     * optInt yields 0 when "id" is missing or not numeric, so getId then returns "0".
     */
    public int getIdAsInteger() {
        return mJson.optInt("id");
    }

    @Override
    public String getId() {
        return Integer.toString(getIdAsInteger());
    }

    @Override
    public Uri getUri() {
        return null;
    }

    @Override
    public Uri getTrailerUri() {
        return null;
    }

    @Override
    public String getTitle() {
        return mJson.optString("title");
    }

    @Override
    public String getDescription() {
        // Falls back to "shortDescription" when "description" is absent or empty; optString
        // without a default yields "", so the result is never null.
        String description = mJson.optString("description", null);
        if (description == null || description.length() <= 0) {
            description = mJson.optString("shortDescription");
        }
        return description;
    }

    @Override
    public int getRatingInPercent() {
        return 0;
    }

    @Override
    public String[] getGenres() {
        return GENRE_NONE;
    }

    @Override
    public Type getType() {
        return Type.TvShow;
    }

    @Override
    public String getImagePath(ImageType type) {
        String path = null;
        switch (type) {
        case Thumbnail:
            path = mJson.optString("thumbnailUrl", "");
            break;
        case Poster:
            path = mJson.optString("listImageUrl", "");
            break;
        }
        // Types other than Thumbnail and Poster, and empty URLs, both end as null here.
        if (path == null || path.length() <= 0) {
            path = null;
        }
        return path;
    }

    // only the date part before "T" is parsed
    protected Date dateStringToDate(String dateString) {
        // A value without month and day, such as "2015", throws ParseException, is logged and
        // gives null; "2014-05-20T10:00:00" is cut to "2014-05-20" before parsing.
        if (dateString != null) {
            String backup = "";
            if (dateString.contains("T")) {
                backup = dateString;
                dateString = dateString.split("T")[0];
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                return format.parse(dateString);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e("Error", "dateString=" + dateString + " backup='" + backup + "'");
            }
        }
        return null;
    }

    @Override
    public Date getReleaseDate() {
        return dateStringToDate(mJson.optString("productionYear", null));
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public String getMpaaRating() {
        return "";
    }
}
