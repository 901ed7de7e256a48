/*
 * Wraps a show or series JSON object; its cover art comes from the nested "season" object, built
 * through the factory, when that object is present.
 */
package com.welvavik.metadata.provider.shahid;

import com.welvavik.metadata.Content;

import org.json.JSONObject;

public class ShahidProgram extends ShahidContent {
    public ShahidProgram(JSONObject json) {
        super(json);
    }

    public int getPricingPlanId() {
        return getJson().optInt("pricingPlanId");
    }

    public boolean isShow() {
        // Case-sensitive, unlike the factory: an objectType of "Show" builds a program for which
        // both isShow and isSeries are false.
        return getJson().optString("objectType").equals("show");
    }

    public boolean isSeries() {
        return getJson().optString("objectType").equals("series");
    }

    public ShahidSeason getSeason() {
        JSONObject season = getJson().optJSONObject("season");
        if (season == null) {
            return null;
        }
        // An unrecognised objectType inside "season" makes createMedia throw instead of returning
        // null.
        Content content = ShahidContentFactory.createMedia(season);
        if (content == null || !(content instanceof ShahidSeason)) {
            return null;
        }
        return (ShahidSeason) content;
    }

    @Override
    public String getImagePath(ImageType type) {
        String path = "";
        switch (type) {
        // With a season present, its cover art path is returned without the inherited fallback,
        // even if it is empty.
        case Coverart:
            ShahidSeason season = getSeason();
            if (season != null) {
                path = season.getCoverartPath();
                break;
            }
            // no season: fall back to the default image lookup
        default:
            if (path.length() <= 0) {
                path = super.getImagePath(type);
            }
            break;
        }
        return path;
    }
}
