/*
 * Maps each JSON item to a Shahid content class by its "objectType", compared without case:
 * channel, episode, show or series (both become programs), and season. createMediaList applies
 * this to an array and is used by the provider and the season classes for nested lists.
 */
package com.welvavik.metadata.provider.shahid;

import com.welvavik.metadata.Content;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShahidContentFactory {
    public static Content createMedia(JSONObject json) {
        Content media;
        String type = json.optString("objectType");
        if (type.equalsIgnoreCase("channel")) {
            media = new ShahidChannel(json);
        } else if (type.equalsIgnoreCase("episode")) {
            media = new ShahidEpisode(json);
        } else if (type.equalsIgnoreCase("show") || type.equalsIgnoreCase("series")) {
            media = new ShahidProgram(json);
        } else if (type.equalsIgnoreCase("season")) {
            media = new ShahidSeason(json);
        } else {
            // A missing objectType reads as "" and lands here too, so one unknown item makes
            // createMediaList throw rather than skip it.
            throw new InvalidParameterException();
        }
        return media;
    }

    public static List<Content> createMediaList(JSONArray json) {
        List<Content> list = new ArrayList<Content>();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.optJSONObject(i);
                if (obj != null) {
                    Content media = createMedia(obj);
                    if (media != null) {
                        list.add(media);
                    }
                }
            }
        }
        return list;
    }
}
