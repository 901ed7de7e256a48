package com.welvavik.metadata.provider.videociety;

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
 * Client of the Videociety catalogue server, whose base URL is the string resource
 * videociety_base_url. Answers arrive on the main thread.
 */
public class Videociety {

    private static Videociety sInstance;

    private final String mBaseUrl;
    private final RestKit mRestKit = new RestKit();

    private Videociety(Context context) {
        mBaseUrl = context.getString(R.string.videociety_base_url);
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

    private void getGroups(String path, final Api.Response<List<VideocietyGenre>> response) {
        get(path, new RestKit.JsonResponse() {
            @Override
            public void onResponse(JsonPointer data) {
                List<VideocietyGenre> groups = new ArrayList<>();
                JSONArray array = data.asJSONArray(new JSONArray());
                for (int i = 0; i < array.length(); i++) {
                    groups.add(new VideocietyGenre(data.get("/" + i)));
                }
                response.onSuccess(groups);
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
                        contents.add(new VideocietyContent(items.getJSONObject(i)));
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
