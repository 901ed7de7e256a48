/*
 * Holds one ARD Mediathek item. The constructor copies fields from the JSON into the
 * MutableContent setters and keeps the JSONObject itself for toJSON. parseString first parses text
 * into that object.
 */
package com.welvavik.metadata.provider.ard;

import android.net.Uri;

import com.welvavik.json.JsonPointer;
import com.welvavik.metadata.MutableContent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ARD Mediathek item, set from the server's JSON, which toJSON gives back unchanged. "date" is
 * the broadcast time (yyyy-MM-dd'T'HH:mm:ssZ), "duration" is in seconds.
 */
public class ArdMediathekContent extends MutableContent {

    /**
     * The Z pattern expects a numeric offset such as +0100 after the seconds.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final JSONObject mJson;

    public ArdMediathekContent(JSONObject json) throws ParseException {
        mJson = json;
        JsonPointer p = JsonPointer.by(json);
        setId(p.get("/id").asString());
        setTitle(p.get("/title").asString());
        setDescription(p.get("/description").asString());
        String date = p.get("/date").asString();
        // A missing date leaves the release date unset; a malformed one makes the constructor
        // throw ParseException.
        if (date != null) {
            // Locale.US keeps parsing independent of the device's language.
            setReleaseDate(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
        }
        // A missing duration is stored as 0.
        setDuration(p.get("/duration").asInteger(0));
        setImagePath(ImageType.Thumbnail, p.get("/thumbnail").asString());
        setImagePath(ImageType.Poster, p.get("/poster").asString());
        // A missing uri becomes an empty Uri rather than null.
        setUri(Uri.parse(p.get("/uri").asString("")));
    }

    public static ArdMediathekContent parseString(String text) throws JSONException, ParseException {
        return new ArdMediathekContent(new JSONObject(text));
    }

    @Override
    public JSONObject toJSON() {
        // Returns the stored object itself, so changes to it change this item's JSON.
        return mJson;
    }
}
