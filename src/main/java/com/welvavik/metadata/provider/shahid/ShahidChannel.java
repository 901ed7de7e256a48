/*
 * Wraps a channel JSON object: the title comes from "name", there is no description, and cover art
 * comes from "backgroundImageUrl".
 */
package com.welvavik.metadata.provider.shahid;

import com.welvavik.metadata.Content;

import org.json.JSONObject;

public class ShahidChannel extends ShahidContent {
    public ShahidChannel(JSONObject json) {
        super(json);
    }

    @Override
    public String getTitle() {
        return getJson().optString("name", "");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getImagePath(ImageType type) {
        String path = "";
        switch (type) {
            case Coverart:
                path = getJson().optString("backgroundImageUrl", "");
                break;
        }
        // Empty or missing cover art, and every other image type, fall back to the base lookup,
        // which may return null.
        if (path.length() <= 0) {
            path = super.getImagePath(type);
        }
        return path;
    }
}
