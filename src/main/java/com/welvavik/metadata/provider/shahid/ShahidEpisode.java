/*
 * Wraps an episode JSON object, extending the season class so it keeps its image, channel and
 * episode lookups while adding episode number, season and pricing keys.
 */
package com.welvavik.metadata.provider.shahid;

import java.util.Date;

import org.json.JSONObject;

public class ShahidEpisode extends ShahidSeason {
    public ShahidEpisode(JSONObject json) {
        super(json);
    }

    public int getSeasonId() {
        return getJson().optInt("seasonId");
    }

    public int getSeasonNumber() {
        return getJson().optInt("seasonNumber");
    }

    public int getNumber() {
        return getJson().optInt("number");
    }

    @Override
    public long getDuration() {
        return getJson().optLong("duration");
    }

    @Override
    public Date getReleaseDate() {
        // Uses "referenceDate" instead of the inherited "productionYear".
        return dateStringToDate(getJson().optString("referenceDate", null));
    }

    public int getPricingPlanId() {
        return getJson().optInt("pricingPlanId");
    }
}
