package com.welvavik.metadata.provider.videociety;

import android.content.Context;

import com.welvavik.json.JsonPointer;
import com.welvavik.metadata.Content;
import com.welvavik.metadata.provider.CatalogueClient;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.net.http.RestKit;

import java.text.ParseException;
import java.util.List;

/**
 * Client of the Videociety catalogue server, whose base URL is the string resource
 * videociety_base_url. Answers arrive on the main thread.
 */
public class Videociety extends CatalogueClient {

    private static Videociety sInstance;

    private Videociety(Context context) {
        super(context.getString(R.string.videociety_base_url));
    }

    public static Videociety with(Context context) {
        if (sInstance == null) {
            sInstance = new Videociety(context);
        }
        return sInstance;
    }

    /** GET {base}/genres: an array of {"id", "title"}. */
    public void getGenres(Api.Response<List<VideocietyGenre>> response) {
        getGroups("/genres", response);
    }

    /** GET {base}/categories: an array of {"id", "title"}. */
    public void getCategories(Api.Response<List<VideocietyGenre>> response) {
        getGroups("/categories", response);
    }

    private void getGroups(String path, Api.Response<List<VideocietyGenre>> response) {
        getList(path, "/", new Item<VideocietyGenre>() {
            @Override
            public VideocietyGenre create(JsonPointer json) {
                return new VideocietyGenre(json);
            }
        }, response);
    }

    /** GET {base}/search?{param}: an object whose "items" are the page's contents. */
    public void search(Api.Param param, Api.Response<List<Content>> response) {
        getList("/search?" + param.compile(), "/items", new Item<Content>() {
            @Override
            public Content create(JsonPointer json) throws ParseException {
                return new VideocietyContent(json.asJSONObject());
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
                CATEGORY("category"),
                DATE("date");

                private final String mKey;
                Filter(String key) { mKey = key; }
            }

            /** GENRE and CATEGORY take an id, DATE a day as yyyy-MM-dd. */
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
        }
    }
}
