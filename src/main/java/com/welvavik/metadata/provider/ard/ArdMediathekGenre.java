/*
 * One ARD genre read from "/id" and "/title"; the package-private constructor lets only this
 * package, ArdMediathek included, build it.
 */
package com.welvavik.metadata.provider.ard;

import com.welvavik.json.JsonPointer;

public class ArdMediathekGenre {

    private final String mId;
    private final String mTitle;

    ArdMediathekGenre(JsonPointer json) {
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
