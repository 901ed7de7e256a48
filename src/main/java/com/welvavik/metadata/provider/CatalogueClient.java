package com.welvavik.metadata.provider;

import com.welvavik.json.JsonPointer;
import com.welvavik.net.http.RestKit;
import com.welvavik.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base of the catalogue clients (ARD Mediathek, Videociety): GETs JSON lists from a base URL and
 * answers on the main thread.
 */
public abstract class CatalogueClient {

    public interface Response<T> {
        void onSuccess(T result);
        void onFailure(Throwable error);
    }

    /** Builds one list entry from its JSON. */
    protected interface Item<T> {
        T create(JsonPointer json) throws JSONException, ParseException;
    }

    private final String mBaseUrl;
    private final RestKit mRestKit = new RestKit();

    protected CatalogueClient(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    /** GET {base}{path}: the array at pointer ("/" for the whole answer), one entry per element. */
    protected <T> void getList(String path, final String pointer, final Item<T> item,
            final Response<List<T>> response) {
        Log.d("GET " + mBaseUrl + path);
        mRestKit.httpGet(mBaseUrl + path, new RestKit.JsonResponse() {
            @Override
            public void onResponse(JsonPointer data) {
                List<T> list = new ArrayList<>();
                JSONArray array = data.get(pointer).asJSONArray(new JSONArray());
                try {
                    for (int i = 0; i < array.length(); i++) {
                        list.add(item.create(data.get(pointer + "/" + i)));
                    }
                } catch (JSONException | ParseException e) {
                    response.onFailure(e);
                    return;
                }
                response.onSuccess(list);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                response.onFailure(error);
            }
        });
    }
}
