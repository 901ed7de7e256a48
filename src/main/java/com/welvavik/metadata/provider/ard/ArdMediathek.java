package com.welvavik.metadata.provider.ard;

import android.content.Context;

import com.welvavik.json.JsonPointer;
import com.welvavik.metadata.Content;
import com.welvavik.metadata.provider.CatalogueClient;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.net.http.RestKit;

import java.text.ParseException;
import java.util.List;

/**
 * Client of the ARD Mediathek catalogue server, whose base URL is the string resource
 * ard_base_url. Answers arrive on the main thread.
 */
public class ArdMediathek extends CatalogueClient {

    private static ArdMediathek sInstance;

    private ArdMediathek(Context context) {
        super(context.getString(R.string.ard_base_url));
    }

    public static ArdMediathek with(Context context) {
        if (sInstance == null) {
            sInstance = new ArdMediathek(context);
        }
        return sInstance;
    }

    /** GET {base}/genres: an array of {"id", "title"}. */
    public void getGenres(Api.Response<List<ArdMediathekGenre>> response) {
        getList("/genres", "/", new Item<ArdMediathekGenre>() {
            @Override
            public ArdMediathekGenre create(JsonPointer json) {
                return new ArdMediathekGenre(json);
            }
        }, response);
    }

    /** GET {base}/search?{param}: an object whose "items" are the page's contents. */
    public void search(Api.Param param, Api.Response<List<Content>> response) {
        getList("/search?" + param.compile(), "/items", new Item<Content>() {
            @Override
            public Content create(JsonPointer json) throws ParseException {
                return new ArdMediathekContent(json.asJSONObject());
            }
        }, response);
    }

    public static class Api {

        public interface Response<T> extends CatalogueClient.Response<T> {
        }

        /** The query of a search; pages are one-based. */
        public static class Param extends RestKit.Param {

            public enum Filter {
                GENRE("genre"),
                DATE("date");

                private final String mKey;
                Filter(String key) { mKey = key; }
            }

            /** GENRE takes a genre id, DATE a day as yyyy-MM-dd. */
            public Param filter(Filter filter, String value) {
                add(filter.mKey, value);
                return this;
            }

            public Param pageSize(int size) {
                add("pageSize", size);
                return this;
            }

            public Param pageNumber(int number) {
                add("pageNumber", number);
                return this;
            }

            public Param sort(Filter filter, boolean ascending) {
                add("sort", filter.mKey);
                add("order", ascending ? "asc" : "desc");
                return this;
            }
        }
    }
}
