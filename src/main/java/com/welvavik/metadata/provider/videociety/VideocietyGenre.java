/*
 * Holds one genre's id and title, read once through a JsonPointer by the package-private
 * constructor and never changed.
 */
package com.welvavik.metadata.provider.videociety;

import com.welvavik.json.JsonPointer;

public class VideocietyGenre {

    private final String mId;
    private final String mTitle;

    VideocietyGenre(JsonPointer json) {
        mId = json.get("/id").asString();
        mTitle = json.get("/title").asString();
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
