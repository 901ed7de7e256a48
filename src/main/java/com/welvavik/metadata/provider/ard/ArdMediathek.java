package com.welvavik.metadata.provider.ard;

import android.content.Context;

import com.welvavik.json.JsonPointer;
import com.welvavik.metadata.Content;
import com.welvavik.mobile.playmote.phone.R;
import com.welvavik.net.http.RestKit;
import com.welvavik.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Client of the ARD Mediathek catalogue server, whose base URL is the string resource
 * ard_base_url. Answers arrive on the main thread.
 */
public class ArdMediathek {

    private static ArdMediathek sInstance;

    private final String mBaseUrl;
    private final RestKit mRestKit = new RestKit();

    private ArdMediathek(Context context) {
        mBaseUrl = context.getString(R.string.ard_base_url);
    }

    public static ArdMediathek with(Context context) {
        if (sInstance == null) {
            sInstance = new ArdMediathek(context);
        }
        return sInstance;
    }

    /** GET {base}/genres: an array of {"id", "title"}. */
    public void getGenres(final Api.Response<List<ArdMediathekGenre>> response) {
        get("/genres", new RestKit.JsonResponse() {
            @Override
            public void onResponse(JsonPointer data) {
                List<ArdMediathekGenre> genres = new ArrayList<>();
                JSONArray array = data.asJSONArray(new JSONArray());
                for (int i = 0; i < array.length(); i++) {
                    genres.add(new ArdMediathekGenre(data.get("/" + i)));
                }
                response.onSuccess(genres);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                response.onFailure(error);
            }
        });
    }

    /** GET {base}/search?{param}: an object whose "items" are the page's contents. */
    public void search(Api.Param param, final Api.Response<List<Content>> response) {
        get("/search?" + param.compile(), new RestKit.JsonResponse() {
            @Override
            public void onResponse(JsonPointer data) {
                List<Content> contents = new ArrayList<>();
                JSONArray items = data.get("/items").asJSONArray(new JSONArray());
                try {
                    for (int i = 0; i < items.length(); i++) {
                        contents.add(new ArdMediathekContent(items.getJSONObject(i)));
                    }
                } catch (JSONException | ParseException e) {
                    response.onFailure(e);
                    return;
                }
                response.onSuccess(contents);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                response.onFailure(error);
            }
        });
    }

    private void get(String path, RestKit.Response response) {
        Log.d("GET " + mBaseUrl + path);
        mRestKit.httpGet(mBaseUrl + path, response);
    }

    public static class Api {

        public interface Response<T> {
            void onSuccess(T result);
            void onFailure(Throwable error);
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
