/*
 * Wraps a season JSON object; nested channels and episodes are built through ShahidContentFactory,
 * so their objectType decides their class.
 */
package com.welvavik.metadata.provider.shahid;

import com.welvavik.json.JsonPointer;
import com.welvavik.metadata.Content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShahidSeason extends ShahidContent {
    public ShahidSeason(JSONObject json) {
        super(json);
    }

    public int getShowId() {
        return getJson().optInt("showId");
    }

    public String getShowName() {
        return getJson().optString("showName");
    }

    public int getSeasonNumber() {
        return getJson().optInt("seasonNumber");
    }

    public List<Content> getChannels() {
        // A missing "channels" array gives null, which createMediaList turns into an empty list.
        return ShahidContentFactory.createMediaList(getJson().optJSONArray("channels"));
    }

    /**
     * Collects episodes from every "showSections" entry whose "/groupCode/groupCodeType" is
     * exactly "EPISODE", appending each section's "/episodes/results" in section order; other
     * sections and non-object entries are skipped.
     */
    public List<Content> getEpisodes() {
        List<Content> list = new ArrayList<Content>();
        JSONArray sections = getJson().optJSONArray("showSections");
        if (sections != null) {
            for (int i = 0; i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null) {
                    continue;
                }
                // A missing group code reads as "", so that section is skipped.
                String type = JsonPointer.get(section, "/groupCode/groupCodeType").asString("");
                if (type.equals("EPISODE")) {
                    JSONArray results = JsonPointer.get(section, "/episodes/results").asJSONArray();
                    if (results != null) {
                        list.addAll(ShahidContentFactory.createMediaList(results));
                    }
                }
            }
        }
        return list;
    }

    @Override
    public String getImagePath(ImageType type) {
        String path = "";
        switch (type) {
        case Coverart:
            path = getJson().optString("imageUrl", "");
            break;
        }
        // Empty cover art and every other type use the base lookup, which returns null for
        // Coverart and for types it does not handle.
        if (path.length() <= 0) {
            path = super.getImagePath(type);
        }
        return path;
    }
}
