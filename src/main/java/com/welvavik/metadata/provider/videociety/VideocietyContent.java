/*
 * Builds one content item from a JSON object. The constructor reads each field through a
 * JsonPointer and hands it to the MutableContent setters. Categories and actors are kept in this
 * class as lists. The object passed in is stored, and parseString turns raw text into that object
 * first.
 */
package com.welvavik.metadata.provider.videociety;

import android.net.Uri;

import com.welvavik.json.JsonPointer;
import com.welvavik.metadata.MutableContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Videociety item, set from the server's JSON, which toJSON gives back unchanged.
 * "releaseDate" is yyyy-MM-dd, "duration" is in minutes, "rating" is the FSK age.
 */
public class VideocietyContent extends MutableContent {

    private final JSONObject mJson;
    private final List<String> mCategories;
    private final List<String> mActors;

    public VideocietyContent(JSONObject json) throws ParseException {
        mJson = json;
        JsonPointer p = JsonPointer.by(json);
        setId(p.get("/id").asString());
        setTitle(p.get("/title").asString());
        setDescription(p.get("/description").asString());
        List<String> genres = strings(p.get("/genres").asJSONArray());
        setGenres(genres.toArray(new String[genres.size()]));
        String date = p.get("/releaseDate").asString();
        // With no date the release date is left unset. A date in the wrong form makes parse throw
        // ParseException out of the constructor, so no object is built.
        if (date != null) {
            setReleaseDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
        }
        setDuration(p.get("/duration").asInteger(0));
        // The rating is read with optString on the raw object, not through the pointer like the
        // other fields.
        setMpaaRating(json.optString("rating"));
        setImagePath(ImageType.Thumbnail, p.get("/thumbnail").asString());
        setImagePath(ImageType.Poster, p.get("/poster").asString());
        setUri(Uri.parse(p.get("/uri").asString("")));
        mCategories = strings(p.get("/categories").asJSONArray());
        mActors = strings(p.get("/actors").asJSONArray());
    }

    public static VideocietyContent parseString(String text) throws JSONException, ParseException {
        return new VideocietyContent(new JSONObject(text));
    }

    /**
     * The stored list itself is returned, not a copy, so a caller's changes show in later calls.
     */
    public List<String> getCategories() {
        return mCategories;
    }

    public List<String> getActors() {
        return mActors;
    }

    @Override
    public JSONObject toJSON() {
        return mJson;
    }

    // An absent array gives an empty list.
    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            // optString(i) gives each element's string form whatever its JSON type, so a mixed
            // array still yields one entry per element, in array order.
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }
}
